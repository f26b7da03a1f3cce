/*
 * Reads a compiled Java class file just far enough to name the class it defines and its package.
 * loadFile, which both constructors call, checks the magic number, parses the whole constant pool
 * into constantArray and keeps the pool index of the this_class entry. getClassName follows that
 * entry to its name string and caches the result, and getPackage derives its value from the class
 * name and caches it as well. The inner Constant type holds one pool entry: its tag and up to two
 * values.
 */
package zenvizo.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Utility to determine the classname and package of a Java Class file. 
 */
public class ClassFileUtility
{

    /**
     * These are the first four bytes of every class file.
     */
    private final static int MAGIC = 0xcafebabe;
    /**
     * Pool index of the entry that names this class, set by loadFile.
     */
    private int classNameIndex = -1;
    private String pkgName = null;
    private String className = null;
    /**
     * Indexed as in the class file: slot 0 is unused, and the slot after each long or double entry
     * stays null.
     */
    private Constant[] constantArray = null;

    public ClassFileUtility(String fileName)
            throws IOException, IllegalArgumentException
    {
        loadFile(new File(fileName));
    }

    public ClassFileUtility(File cFile)
            throws IOException, IllegalArgumentException
    {
        loadFile(cFile);
    }

    private void loadFile(File cFile)
            throws IOException, IllegalArgumentException
    {
        DataInputStream inputStream = new DataInputStream(new FileInputStream(cFile));
        if (inputStream.readInt() != MAGIC)
        {
            throw new IllegalArgumentException
                    (cFile.getName() + " is not a Java Class file");
        }
        // The minor and major version numbers are read and discarded. The third short is the
        // constant pool count, which is one more than the highest usable index.
        short s = inputStream.readShort();
        s = inputStream.readShort();
        s = inputStream.readShort();
        int count = (int) s;
        constantArray = new Constant[count];
        constantArray[0] = null;
        for (int i = 1; i < count; i++)
        {
            constantArray[i] = new Constant(inputStream);
            // Long and Double constants use 2 entries. See #4.4.5
            if (constantArray[i].getItemType() == CONSTANT_Long ||
                    constantArray[i].getItemType() == CONSTANT_Double)
            {
                // Skipping an index keeps later entries at their true pool positions, because each
                // long or double entry occupies two slots.
                i++;
            }
        }
        // The access flags are read only to reach this_class, which is the next field.
        s = inputStream.readShort();
        classNameIndex = (int) inputStream.readShort();
        // The index must point inside the pool; otherwise the file is rejected with the same
        // message as a bad magic number.
        if ((classNameIndex < 1) || (classNameIndex >= constantArray.length))
        {
            throw new IllegalArgumentException
                    (cFile.getName() + " is not a Java Class file");
        }
        inputStream.close();
    }

    public String getPackage()
    {
        if (pkgName == null)
        {
            // For example, the class name "java.lang.String" gives the package "java.lang", and a
            // name without a dot gives the empty string.
            String str = getClassName();
            int dot = str.lastIndexOf('.');
            if (dot < 0)
            {
                pkgName = "";
            } else
            {
                pkgName = str.substring(0, dot);
            }
        }
        return pkgName;
    }

    public String getClassName()
    {
        // cache it
        if (className == null)
        {
            try
            {
                // The this_class entry is a Class constant whose value is the pool index of a Utf8
                // entry. Its text uses slashes, so "java/lang/String" becomes "java.lang.String".
                // If either lookup yields null, the NullPointerException is swallowed and null is
                // returned, and the next call tries again.
                int idx = (Integer) getConstant(classNameIndex).getVal();
                className = getConstant(idx).toString().replace('/', '.');
            } catch (NullPointerException ignore)
            {
            }
        }
        return className;
    }

    /**
     * Returns null for index 0 and for any index outside the pool instead of throwing.
     */
    private Constant getConstant(int ndx)
    {
        if ((ndx > 0) && (ndx < constantArray.length))
        {
            return constantArray[ndx];
        }
        return null;
    }

    public static void main(String[] argv)
    {
        try
        {
            // Prints the class and package of the file named by the first argument; any failure is
            // printed with its stack trace.
            ClassFileUtility cp = new ClassFileUtility(argv[0]);
            System.out.println("Class\t   = " + cp.getClassName());
            System.out.println("Package    = " + cp.getPackage());
        } catch (Exception x)
        {
            System.err.println("Exception: " + x.toString());
            x.printStackTrace();
        }
    }

    private class Constant
    {

        /**
         * Slot 0 holds the single value or the first index, and slot 1 is used only by entries
         * that carry two indexes.
         */
        private Object[] itemVal = {null, null};
        private int itemType = 0;

        public Constant()
        {
        }

        public Constant(DataInputStream inStream)
                throws IOException
        {
            // The tag byte decides how many bytes follow. Each case consumes its entry's payload
            // so that the stream is positioned at the next entry.
            itemType = (int) inStream.readByte();
            switch (itemType)
            {
                case CONSTANT_Utf8 :
                    // The length is a byte count, and the bytes are decoded with the platform
                    // default charset.
                    int len = (int) inStream.readShort();
                    byte[] strBytes = new byte[len];
                    for (int i = 0; i < len; i++)
                    {
                        strBytes[i] = inStream.readByte();
                    }
                    itemVal[0] = new String(strBytes);
                    break;

                case CONSTANT_Float :
                    itemVal[0] = new Float(inStream.readFloat());
                    break;

                case CONSTANT_Long :
                    itemVal[0] = new Float((float) inStream.readLong());
                    break;

                case CONSTANT_Double :
                    itemVal[0] = new Double(inStream.readDouble());
                    break;

                case CONSTANT_Integer :
                    itemVal[0] = new Integer(inStream.readInt());
                    break;

                case CONSTANT_MethodHandle :
                    // reference_kind byte, then one index (Java 7+).
                    inStream.readByte();
                    itemVal[0] = new Integer((int) inStream.readShort());
                    break;

                case CONSTANT_Class :
                case CONSTANT_String :
                case CONSTANT_MethodType :
                case CONSTANT_Module :
                case CONSTANT_Package :
                    // Each of these kinds carries one 2-byte index.
                    itemVal[0] = new Integer((int) inStream.readShort());
                    break;

                case CONSTANT_NameAndType :
                case CONSTANT_Methodref :
                case CONSTANT_InterfaceMethodref :
                case CONSTANT_Fieldref :
                case CONSTANT_Dynamic :
                case CONSTANT_InvokeDynamic :
                    // Each of these kinds carries two 2-byte indexes, which are stored in order.
                    itemVal[0] = new Integer((int) inStream.readShort());
                    itemVal[1] = new Integer((int) inStream.readShort());
                    break;
            }
        }

        public int getItemType()
        {
            return itemType;
        }

        public Object getVal()
        {
            Object val = null;
            // Single-value kinds return their value, and the four reference kinds return the whole
            // two-slot array. Any other kind, such as MethodType or InvokeDynamic, returns null.
            switch (itemType)
            {
                case CONSTANT_Utf8 :
                    return itemVal[0];

                case CONSTANT_Float :
                case CONSTANT_Double :
                case CONSTANT_Long :
                case CONSTANT_Integer :
                case CONSTANT_Class :
                case CONSTANT_String :
                    return itemVal[0];

                case CONSTANT_Fieldref :
                case CONSTANT_Methodref :
                case CONSTANT_InterfaceMethodref :
                case CONSTANT_NameAndType :
                    return itemVal;
            }
            return null;
        }

        @Override
        public String toString()
        {
            // Works only for kinds whose getVal result is not null.
            return getVal().toString();
        }
    }
    /**
     * Tag values from the JVM class file format, shared by loadFile and Constant.
     */
    private static final int CONSTANT_Utf8 = 1;
    private static final int CONSTANT_Integer = 3;
    private static final int CONSTANT_Float = 4;
    private static final int CONSTANT_Long = 5;
    private static final int CONSTANT_Double = 6;
    private static final int CONSTANT_Class = 7;
    private static final int CONSTANT_String = 8;
    private static final int CONSTANT_Fieldref = 9;
    private static final int CONSTANT_Methodref = 10;
    private static final int CONSTANT_InterfaceMethodref = 11;
    private static final int CONSTANT_NameAndType = 12;
    private static final int CONSTANT_MethodHandle = 15;
    private static final int CONSTANT_MethodType = 16;
    private static final int CONSTANT_Dynamic = 17;
    private static final int CONSTANT_InvokeDynamic = 18;
    private static final int CONSTANT_Module = 19;
    private static final int CONSTANT_Package = 20;
}
