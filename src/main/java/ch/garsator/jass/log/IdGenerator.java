package ch.garsator.jass.log;

import java.security.SecureRandom;

/**
 * gibt eine zufällige ID fester Länge, die mit einer hohen 
 * wahrscheinlichkeit einmalig ist.
 *
 */
final class IdGenerator {

	private static final char[] alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	private static final SecureRandom random = new SecureRandom();
	private static final int alphabetSize = alphabet.length;
	
	/**
	 * generiert eine zufällige ID fester Länge, die mit einer hohen 
	 * wahrscheinlichkeit einmalig ist.
	 */
	static String generate() {
		 // Clearing the sign bit keeps r non-negative, so r % alphabetSize is always an index from
		 // 0 to 61.
		 long r = 0x7FFFffffFFFFffffL & random.nextLong();
		 // in Basis alphabetSize darstellen
		 final StringBuilder sb = new StringBuilder(10);
		 // Ten base-62 digits, least significant first; bits of r above 62^10 are dropped.
		 for (int i=0; i < 10; i++) {
			sb.append(alphabet[(int)(r % alphabetSize)]);
			r /= alphabetSize;
		 }
		return sb.toString();
	}
}
