// Stand-in for aSmack's Harmony SASL exception (not served): plain Smack throws the JDK's.
package org.apache.harmony.javax.security.sasl;

public class SaslException extends javax.security.sasl.SaslException {

	public SaslException(String message) {
		super(message);
	}
}
