/*
 * Sends command APDUs to a smart card in the first available reader and prints the replies as hex,
 * using javax.smartcardio. Both main and the one-argument apdu look up the readers, take the first
 * one, connect with the T=0 protocol, transmit, then disconnect without resetting the card. The
 * other apdu overload reuses a channel the caller already holds. The static fields terminal and
 * carte are overwritten by whichever of main and apdu(byte[]) ran last.
 */
package smartcard;

import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class smartCard {
	
	private static CardTerminal terminal;
	private static Card carte;
	private static int i;
	private static String texte = new String();
	
	/**
	 * Fonction permettant de savoir les lecteurs de terminaux disponibles
	 */
	public static List<CardTerminal> getTerminals() throws CardException {
		return TerminalFactory.getDefault().terminals().list();
	}
	
	/**
	 * Fonction pour afficher les tableaux d'octets
	 */
	public static String toString(byte byteTab[]){
		String texte = "";
		for(int i=0; i<byteTab.length;i++){
			String hexNombre = Integer.toHexString(byteTab[i]);
			// toHexString sign-extends negative bytes, so (byte)0xAA, which is -86, gives
			// "ffffffaa"; keeping the last two characters yields "aa". A value of 5 gives "5",
			// which is then padded to " 05". The result starts with a space, and an empty array
			// gives "".
			hexNombre = hexNombre.substring( Math.max(hexNombre.length() - 2, 0));
			if(hexNombre.length() == 1){
				texte +=" 0"+hexNombre;
			}
			else{
				texte += " "+hexNombre;
			}
		}
		return texte;
	}
	
	/**
	 * Envoi de commande APDU
	 */	
	public static byte[] apdu(byte[] byteTab,CardChannel channel)throws CardException{
		// The array must be a valid APDU encoding, or the CommandAPDU constructor throws
		// IllegalArgumentException.
		CommandAPDU commande = new CommandAPDU(byteTab);
		ResponseAPDU r = channel.transmit(commande);
		// getBytes returns the response data followed by the two status bytes.
		return r.getBytes();
	}
	
	/**
	 * Envoi de commande APDU
	 * Meme chose mais sans channel fourni : on se connecte au premier lecteur
	 * Moins rapide que si on a un channel
	 */
	public static byte[] apdu(byte[] byteTab) throws CardException{
		List<CardTerminal> terminauxDispos = getTerminals(); // On vérifie si on a des terminaux
		// With no reader, this only prints a message and falls through to return null.
		if(terminauxDispos.isEmpty())
		{
			System.out.println("pas de terminal disponible");
		}
		else 
		{
			terminal = terminauxDispos.get(0);
			System.out.println(terminal.toString());
			if (terminal.isCardPresent()) {
				// Each call opens and closes its own connection, which is why it is slower than
				// passing an existing channel.
				carte = terminal.connect("T=0");
				CardChannel channel = carte.getBasicChannel();
				CommandAPDU commande = new CommandAPDU(byteTab);
	    	    ResponseAPDU r = channel.transmit(commande);
				carte.disconnect(false);
	    	    return r.getBytes();
			}
		}
		// This null is returned when there is no reader or no card, so callers must check for it.
		return null;
	}
	
	/**
	 * Programme principal
	 */
	public static void main(String args[]) throws CardException{
		
		List<CardTerminal> terminauxDispos = getTerminals(); // On vérifie si on a des terminaux
		if(terminauxDispos.isEmpty())
		{
			System.out.println("pas de terminal disponible");
		}
		else 
		{
			terminal = terminauxDispos.get(0);
			System.out.println(terminal.toString());
			if (terminal.isCardPresent()) { // On verifie si la carte est connectée
				carte = terminal.connect("T=0");
				System.out.println(toString(carte.getATR().getBytes()));
				CardChannel channel = carte.getBasicChannel();
				byte tab1[] = { 0x00, 0x20, 0x00 , 0x07, 0x04, (byte) 0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA};
				CommandAPDU commande = new CommandAPDU(tab1);
	    	    ResponseAPDU r = channel.transmit(commande);
	    	    System.out.println(toString(r.getBytes()));
	    	    byte tab2[] = { (byte) 0x80, (byte) 0xDE, 0x00, 0x01, 0x04 , 0x11, 0x12, 0x13, 0x14};
				commande = new CommandAPDU(tab2);
				r = channel.transmit(commande);
				System.out.println(toString(r.getBytes()));
				// The five-int constructor builds a command with no data field that expects Ne
				// response bytes, here 0x10, which is 16.
				commande = new CommandAPDU(0x80, 0xBE, 0x00, 0x01, 0x10);
				r = channel.transmit(commande);
				System.out.println(toString(r.getBytes()));
				commande = new CommandAPDU(0x80, 0xBE, 0x00, 0x01, 0x04);
				r = channel.transmit(commande);
				// getData leaves out the two status bytes that getBytes includes.
				System.out.println(toString(r.getData()));
				byte tab3[] = { (byte) 0x80, (byte) 0xBE, 0x00, 0x04,0x04};
				System.out.println(toString(apdu(tab3, channel)));
				for(i=1;i<2;i++){
					System.out.println(i);
					commande = new CommandAPDU(0x80, 0xC0, 0x00, 0x00,	0x09);
					r = channel.transmit(commande);
					System.out.println(toString(r.getBytes()));
				}
				System.out.println(texte);
				carte.disconnect(false); // On déconnecte apres utilisation
			}
			else
				System.out.println("Aucune carte dans le lecteur");
		}
	}
}
