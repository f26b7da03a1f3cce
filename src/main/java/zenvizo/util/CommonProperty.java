/*
 * Holds one bean property as a name, a declared type name, a description and a value, and converts
 * string values to the type named by commonPropertyType. setCommonPropertyValue does the
 * conversion. setCommonPropertyType re-runs it on any value already held, so a value set before
 * its type is converted once the type arrives. clone and arrayClone build their copies through the
 * same setters.
 */
package zenvizo.util;

/**
 * Dedicated to a Java Bean common property
 */
public class CommonProperty
{

    /**
     * These fields are package-private, so classes in this package can read and write them
     * directly, bypassing the setters and their conversion.
     */
    String description, commonPropertyName, commonPropertyType;
    Object commonPropertyValue;

    /**
     * Sets the property name
     */
    public void setCommonPropertyName(String value)
    {
        // new String(null) throws NullPointerException, which is caught here, so a null argument
        // leaves the previous value in place; the type and description setters follow the same
        // rule.
        try
        {
            commonPropertyName = new String(value);
        } catch (NullPointerException e)
        {
        }
    }

    /**
     * Returns the property name
     */
    public String getCommonPropertyName()
    {
        return commonPropertyName;
    }

    /**
     * Sets the property type
     */
    public void setCommonPropertyType(String value)
    {
        try
        {
            commonPropertyType = new String(value);
        } catch (NullPointerException e)
        {
        }
        // Example: setCommonPropertyValue("42") with no type yet fails on the null type and stores
        // "42" as given. A later setCommonPropertyType("int") then converts it to Integer 42.
        if (commonPropertyValue != null)
        {
            setCommonPropertyValue(commonPropertyValue);
        }
    }

    /**
     * Returns the property type
     */
    public String getCommonPropertyType()
    {
        return commonPropertyType;
    }

    /**
     * Sets the property value
     */
    public void setCommonPropertyValue(Object value)
    {
        try
        {
            // A value that is not a String makes this cast throw ClassCastException, and the catch
            // stores the value unchanged. The same happens when the type setter re-runs on a value
            // that was already converted.
            String val = (String) value;
            if (commonPropertyType.equals("java.lang.String"))
            {
                commonPropertyValue = new String(val);
            } else
                if (commonPropertyType.equals("java.lang.Integer") ||
                        commonPropertyType.equals("int"))
                {
                    try
                    {
                        // An integer that cannot be parsed becomes 0. For the other numeric types
                        // below, a parse failure reaches the outer catch and the raw string is
                        // kept instead.
                        commonPropertyValue = Integer.valueOf(val);
                    } catch (Exception ex)
                    {
                        commonPropertyValue = 0;
                    }
                } else
                    if (commonPropertyType.equals("java.lang.Boolean") ||
                            commonPropertyType.equals("boolean"))
                    {
                        // Both null and the text "null" clear the value. Any other text gives true
                        // only for "true" in any case.
                        if (val == null || "null".equals(val))
                        {
                            commonPropertyValue = null;
                        } else
                        {
                            commonPropertyValue = Boolean.valueOf(val);
                        }
                    } else
                        if (commonPropertyType.equals("java.lang.Long") ||
                                commonPropertyType.equals("long"))
                        {
                            commonPropertyValue = Long.valueOf(val);
                        } else
                            if (commonPropertyType.equals("java.lang.Float") ||
                                    commonPropertyType.equals("float"))
                            {
                                commonPropertyValue = Float.valueOf(val);
                            } else
                                if (commonPropertyType.equals("java.lang.Double") ||
                                        commonPropertyType.equals("double"))
                                {
                                    commonPropertyValue = Double.valueOf(val);
                                } else
                                    if (commonPropertyType.equals("java.lang.Byte") ||
                                            commonPropertyType.equals("byte"))
                                    {

                                        commonPropertyValue = Byte.valueOf(val);
                                    } else
                                        if (commonPropertyType.equals("java.lang.Short") ||
                                                commonPropertyType.equals("short"))
                                        {
                                            commonPropertyValue = Short.valueOf(val);
                                        } else
                                        {
                                            // For an unknown type name, the string is kept as
                                            // given.
                                            commonPropertyValue = val;
                                        }
        } catch (Exception ex)
        {
            // Also reached when the type is null, and for java.lang.String when the value is null,
            // in which case null is stored.
            commonPropertyValue = value;
        }
    }

    /**
     * Returns the property value
     */
    public Object getCommonPropertyValue()
    {
        return commonPropertyValue;
    }

    /**
     * Sets the property description
     */
    public void setDescription(String value)
    {
        try
        {
            description = new String(value);
        } catch (NullPointerException e)
        {
        }
    }

    /**
     * Returns the property description
     */
    public String getDescription()
    {
        return description;
    }

    @Override
    public Object clone()
    {
        CommonProperty cp = new CommonProperty();
        cp.setCommonPropertyName(getCommonPropertyName());
        cp.setCommonPropertyType(getCommonPropertyType());
        cp.setDescription(getDescription());
        // The value is copied last so that it is converted with the copied type, and a null value
        // is not passed on.
        if (getCommonPropertyValue() != null)
        {
            cp.setCommonPropertyValue(getCommonPropertyValue());
        }
        return cp;
    }

    public static CommonProperty[] arrayClone(CommonProperty[] array)
    {
        CommonProperty[] cp = null;
        if (array != null)
        {
            cp = new CommonProperty[array.length];
            // A null array gives null, while a null element makes the clone call throw
            // NullPointerException.
            for (int i = 0; i < cp.length; i++)
            {
                cp[i] = (CommonProperty) array[i].clone();
            }
        }
        return cp;
    }
}
