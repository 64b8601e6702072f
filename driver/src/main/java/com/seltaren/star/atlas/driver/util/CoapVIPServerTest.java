/*
 * Holds only an empty main entry point; running it does nothing.
 */
package com.seltaren.star.atlas.driver.util;

import org.apache.commons.codec.DecoderException;

public class CoapVIPServerTest {

	public static void main(String[] args) throws DecoderException {
	}
}
