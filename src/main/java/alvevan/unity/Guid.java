/*
 * Produces a random UUID as its hyphenated string form.
 */
package alvevan.unity;

import java.util.UUID;

public class Guid {

	public static String getGuid() {
		UUID id = UUID.randomUUID();
		return id.toString();
	}

}
