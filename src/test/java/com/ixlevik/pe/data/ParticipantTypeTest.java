/*
 * Checks ParticipantType as a typed constant: six constants with ADMINISTRATOR first, lookup by
 * exact name through both ParticipantType.valueOf and AbstractTypedConstant.valueOf, the form of
 * its label key, and that Java serialization gives back the same instance.
 */
package com.ixlevik.pe.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ixlevik.core.AbstractTypedConstant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ParticipantTypeTest {

	@Test
	public void namesMapToConstants() {
		assertEquals(6, ParticipantType.values().length);
		assertSame(ParticipantType.ADMINISTRATOR, ParticipantType.values()[0]);
		assertSame(ParticipantType.CENTRAL_BANK, ParticipantType.valueOf("CENTRAL_BANK"));
		assertSame(ParticipantType.CARD_OPERATOR, AbstractTypedConstant.valueOf(ParticipantType.class, "CARD_OPERATOR"));
		// Lookup is case-sensitive and returns null for an unmatched name rather than throwing.
		assertNull(ParticipantType.valueOf("bank"));
		assertNull(AbstractTypedConstant.valueOf(ParticipantType.class, "UNKNOWN"));
		assertEquals("participant.BANK.label", ParticipantType.BANK.getKey());
	}

	@Test
	public void deserializedConstantIsTheSameInstance() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(ParticipantType.MOBILE_NETWORK_OPERATOR);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			// assertSame needs deserialization to resolve to the existing constant, not to a new
			// equal object.
			assertSame(ParticipantType.MOBILE_NETWORK_OPERATOR, in.readObject());
		}
	}
}
