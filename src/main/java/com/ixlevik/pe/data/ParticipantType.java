package com.ixlevik.pe.data;

import com.ixlevik.core.AbstractTypedConstant;

import java.io.ObjectStreamException;
import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Class representing the type of GALBEVAN Gateway participant.
 * An object from this type can have one of these values: ADMINISTRATOR, CENTRAL_BANK, BANK, MOBILE NETWORK OPERATOR, VIRTUAL ACCOUNT OPERATOR, CARD OPERATOR.
 */
public class ParticipantType extends AbstractTypedConstant {
	/**
	 * Changing this value makes earlier serialized forms of this type fail to deserialize.
	 */
	private static final long serialVersionUID = -7996829430200777997L;

	public static final ParticipantType ADMINISTRATOR = new ParticipantType("ADMINISTRATOR");
	public static final ParticipantType CENTRAL_BANK = new ParticipantType("CENTRAL_BANK");
	public static final ParticipantType BANK = new ParticipantType("BANK");
	public static final ParticipantType MOBILE_NETWORK_OPERATOR = new ParticipantType("MOBILE_NETWORK_OPERATOR");
	public static final ParticipantType VIRTUAL_ACCOUNT_OPERATOR = new ParticipantType("VIRTUAL_ACCOUNT_OPERATOR");
	public static final ParticipantType CARD_OPERATOR = new ParticipantType("CARD_OPERATOR");
	
	protected static Set <ParticipantType> values;
	
	static {
		Set <ParticipantType> set = new LinkedHashSet<ParticipantType>();
		Field[] fields = ParticipantType.class.getDeclaredFields();
		if (fields != null) {
			for (Field field : fields) {
				// Only fields of exactly this type are collected, so the values set itself is
				// skipped. The set keeps the order in which getDeclaredFields returns the fields.
				if (field.getType().equals(ParticipantType.class)) {
					try {
						set.add((ParticipantType)field.get(null));
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					}
				}
			}
		}
		values = set;
	}
	
	protected ParticipantType(String constantValue) {
		super(constantValue);
	}
	
	/**
	* Reports an array of all possible values of the current type {@link ParticipantType}
	* @return an array of all participant types
	*/	
	public static ParticipantType[] values() {
	    // Each call returns a new array, so callers cannot change the shared set through it.
	    return values.toArray(new ParticipantType[0]);
	}

	/**
	* Reports the value of the current {@link ParticipantType}
	* @param participantType - participant type
	* @return the value of current participant type
	*/	
	public static ParticipantType valueOf(String participantType) {
		return valueOf(participantType, values.toArray(new ParticipantType[0]));
	}
		
	@Override
	public String getKey() {
		// For a name of BANK the key is participant.BANK.label.
		return "participant." + getName() + ".label";
	}
		
	/**
	 * The deserialized copy is replaced by the result of valueOf for its name. This lets ==
	 * comparisons against the static constants keep working.
	 */
	private Object readResolve() throws ObjectStreamException {
		return valueOf(getName());
	}		
}
