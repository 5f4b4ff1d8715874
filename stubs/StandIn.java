// Stand-in for a PC/SC reader holding a memory card, a device these machines lack; standin.security
// registers it and -Djavax.smartcardio.TerminalFactory.DefaultType=StandIn chooses it.
// The system property standin, read on each call: unset, the reader holds the card;
// "empty", it holds none; "none", no reader is listed.
import java.nio.ByteBuffer;
import java.security.Provider;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.*;

public class StandIn extends Provider {

	private static final byte[] code = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA };
	private static final byte[] memory = new byte[256]; // lasts while the program runs
	private static int connections;

	public StandIn() {
		super("StandIn", "1.0", "Stand-in PC/SC reader");
		put("TerminalFactory.StandIn", Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {
		public Factory(Object params) {
		}

		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				public List<CardTerminal> list(State state) {
					return "none".equals(System.getProperty("standin")) ? List.of() : List.of(reader);
				}

				// This stub throws for any timeout, unlike javax.smartcardio, whose waitForChange
				// waits for a reader change or the timeout.
				public boolean waitForChange(long timeout) {
					throw new UnsupportedOperationException();
				}
			};
		}
	}

	private static final CardTerminal reader = new CardTerminal() {
		public String getName() {
			return "StandIn reader";
		}

		public String toString() {
			return getName();
		}

		public boolean isCardPresent() {
			return System.getProperty("standin") == null;
		}

		public Card connect(String protocol) throws CardException {
			if (!isCardPresent()) {
				throw new CardException("no card in " + getName());
			}
			connections++;
			return new MemoryCard();
		}

		public boolean waitForCardPresent(long timeout) {
			throw new UnsupportedOperationException();
		}

		public boolean waitForCardAbsent(long timeout) {
			throw new UnsupportedOperationException();
		}
	};

	static class MemoryCard extends Card {
		private final CardChannel basic = new CardChannel() {
			public Card getCard() {
				return MemoryCard.this;
			}

			public int getChannelNumber() {
				return 0;
			}

			public ResponseAPDU transmit(CommandAPDU command) {
				int offset = command.getP1() << 8 | command.getP2();
				byte[] data = command.getData();
				switch (command.getINS()) {
				case 0x20: // verify
					return status(Arrays.equals(data, code) ? 0x9000 : 0x6300);
				case 0xDE: // write
					if (offset + data.length > memory.length) {
						return status(0x6B00);
					}
					System.arraycopy(data, 0, memory, offset, data.length);
					return status(0x9000);
				case 0xBE: // read: Ne bytes, then 90 00
					int end = offset + command.getNe();
					if (end > memory.length) {
						return status(0x6B00);
					}
					byte[] answer = Arrays.copyOfRange(memory, offset, end + 2);
					answer[answer.length - 2] = (byte) 0x90;
					answer[answer.length - 1] = 0x00;
					return new ResponseAPDU(answer);
				default:
					return status(0x6D00);
				}
			}

			public int transmit(ByteBuffer command, ByteBuffer response) {
				throw new UnsupportedOperationException();
			}

			public void close() {
				throw new UnsupportedOperationException();
			}
		};

		private static ResponseAPDU status(int sw) {
			return new ResponseAPDU(new byte[] { (byte) (sw >> 8), (byte) sw });
		}

		public ATR getATR() {
			return new ATR(new byte[] { 0x3B, 0x00 });
		}

		public String getProtocol() {
			return "T=0";
		}

		public CardChannel getBasicChannel() {
			return basic;
		}

		public CardChannel openLogicalChannel() {
			throw new UnsupportedOperationException();
		}

		/**
		 * The real beginExclusive takes exclusive access until endExclusive; this stub takes no
		 * lock and only throws while more than one connection is open.
		 */
		public void beginExclusive() throws CardException {
			if (connections > 1) {
				throw new CardException("card held by another connection");
			}
		}

		public void endExclusive() {
			throw new UnsupportedOperationException();
		}

		public byte[] transmitControlCommand(int controlCode, byte[] command) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Only the connection count drops here, and the reset flag is ignored; after a real
		 * disconnect, calls that need the card throw IllegalStateException, while this card's
		 * channel keeps working.
		 */
		public void disconnect(boolean reset) {
			connections--;
		}
	}
}
