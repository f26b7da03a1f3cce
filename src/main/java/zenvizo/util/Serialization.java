/*
 * Reads or writes one Java-serialized object per file through buffered object streams. The String
 * overloads only wrap the name in a File.
 */
package zenvizo.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Lecture et &#233;criture d'un objet s&#233;rialis&#233; dans un fichier.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Serialization {

	public static Object readObject(String fileName) throws IOException, ClassNotFoundException {
		return readObject(new File(fileName));
	}

	public static Object readObject(File file) throws IOException, ClassNotFoundException {
		// try-with-resources closes the stream even when readObject fails. ClassNotFoundException
		// arises when the stored class is not on the class path.
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			return in.readObject();
		}
	}

	public static void writeObject(Object o, String fileName) throws IOException {
		writeObject(o, new File(fileName));
	}

	public static void writeObject(Object o, File file) throws IOException {
		// The file is created or overwritten. An object that is not Serializable makes writeObject
		// throw NotSerializableException, which is an IOException.
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeObject(o);
		}
	}
}
