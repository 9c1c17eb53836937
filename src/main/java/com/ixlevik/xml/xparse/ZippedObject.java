/*
 * Keeps a Serializable value as gzip-compressed Java serialization bytes, alongside the live
 * instance. Only byteContent is serialized, since theObject is transient. After a ZippedObject is
 * deserialized, getManagedObject rebuilds the value from the bytes on every call, and each call
 * returns a new copy because the rebuilt value is not stored.
 */
package com.ixlevik.xml.xparse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ZippedObject<T extends Serializable> implements Serializable {
	private static final long serialVersionUID = 1874480622970299547L;
	transient T theObject = null;
	protected byte[] byteContent;
	
	public ZippedObject(T t) {
		setManagedObject(t);
	}
	
	public void setManagedObject(T t) {
		byte[] result = null;
		try {
			ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos1);
			oos.writeObject(t);
			byte[] serializedImage = baos1.toByteArray();
			oos.close();
			baos1.close();
			
			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(baos2);
			gzos.write(serializedImage);
			// Closing the gzip stream writes its trailer, so baos2 holds complete compressed data
			// only after this call.
			gzos.close();
			result = baos2.toByteArray();
			baos2.close();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		// Both fields are set only after compression succeeds; if it throws, the previous value
		// and bytes stay as they were.
		theObject = t;
		byteContent = result;
	}
	
	@SuppressWarnings("unchecked")
	public T getManagedObject() {
		if (theObject != null) {
			return theObject;
		}
		T result = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(byteContent);
			InputStream dataStream = new GZIPInputStream(bais);
			ObjectInputStream ois = new ObjectInputStream(dataStream);
			result = (T) ois.readObject();
			ois.close();
			dataStream.close();
			bais.close();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		} catch (ClassNotFoundException cnfe) {
			throw new RuntimeException(cnfe);
		}
		return result;
	}
}
