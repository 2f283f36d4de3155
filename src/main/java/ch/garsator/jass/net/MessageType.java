/*
 * Lists every message kind with the numeric code that Message2 writes on the wire and looks up
 * through BY_CODE when reading.
 */
package ch.garsator.jass.net;

import java.util.HashMap;

/**
 * Art der Nachricht
 */
public enum MessageType {

  // Interne Nachrichten für den UDP-Server/Client
  SLEEP(-1),
  /**
   * SLEEP and FREEZE share code -1; the map keeps the one put last, so a received -1 decodes as
   * FREEZE.
   */
  FREEZE(-1),

  SEQUENCE(1),
  ACK(2),
  CRYPT_KEY(3),
  CRYPT_DATA(4),

  INFO(10),
  ERROR(11),

  PING(12),
  PONG(13),

  SESSION(14),
  BYE(15),

  THINKING(16),
  STATUS(17),
  LEAVING(20),

  PLAYER_NAME(21),

  CLEAR_STATE(22),
  MATCH(23),
  HANDKARTEN(24),
  PUNKTE(25),

  // Steuernachrichten
  CREATE_MATCH(30),
  START_MATCH(31),
  NEXT_GAME(32),
  NEXT_MATCH(33),
  LEAVE_MATCH(34),
  SAVE(35),
  SHOW_KI_VALUES(36),

  GESCHOBEN(40),
  SPIELART(41),
  KARTE(42),
  DEIN_ZUG(43),
  STICH(44),

  WYS_MELDEN(50),
  WYS_GÜLTIG(51),
  WYS_ZEIGEN(52),

  RUNDE(60),
  SPIELENDE(61),
  JASSTAFEL(62),
  BEDANKEN(63),

  ONLINE_LANGUAGE(70),
  ONLINE_LOGIN(71),
  ONLINE_LOGIN_OK(72),
  ONLINE_LOGIN_FAIL(73),

  RESTART_GAME(1000),
  MARK(1001),
  ONLINE_REGISTER(1100),
  ONLINE_UNREGISTER(1101);

//------------------------------------------------------------------------------------------------------------------

  static final HashMap BY_CODE = new HashMap();
  static {
    for (MessageType msg : values()) {
      // Filled once when the enum loads; the int codes are boxed into Integer keys, matching the
      // lookup Message2 performs with a decoded int.
      BY_CODE.put(msg.code, msg);
    }
  }

//------------------------------------------------------------------------------------------------------------------

  public final int code;

  MessageType(int code) {
    this.code = code;
  }

}
