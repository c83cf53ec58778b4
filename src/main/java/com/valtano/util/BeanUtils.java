/*
 * Reflective helpers for calling one-argument methods by name and for working with JavaBeans
 * metadata. Both invoke methods share a cache of Method objects, keyed by target class, method
 * name and parameter type. getBeanInfo first tries to instantiate a class whose name is the bean
 * class's name plus a suffix from the strings table, and falls back to the Introspector if that
 * fails. The attribute, property-descriptor and isDeclaredBean helpers all go through getBeanInfo.
 * At class initialization, each entry of the strings table is built by passing a literal through
 * xorPrepare and then xorDecrypt.
 */
package com.valtano.util;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;

public class BeanUtils
{
    private static final Log LOG = LogUtils.makeLogger();

    /**
     * Holds Method objects under keys built by methodCacheKey. Both invoke methods use it, so a
     * lookup made by one is reused by the other when the class, name and parameter type match.
     */
    private static HashMap methodCache = new HashMap();

    public static Object invokeWithArgument(String methodName, Object object, Object arg)
    {
        // This is used to try an appopriate handler for an alternate
        // message (of type arg), if one is not found for that type we
        // try to backup and find one to handle one of the superclasses

        Object ret = null;
        // The search walks up the argument's class chain. For a String argument it tries
        // handler(String) first and then handler(Object). A null arg throws NullPointerException
        // here. If no match is found by the time getSuperclass returns null, ret stays null.
        Class argClass = arg.getClass();
        while (argClass != null)
        {
            try
            {
                String cacheKey = methodCacheKey(object.getClass(), methodName, argClass);
                Method method = (Method)methodCache.get(cacheKey);
                if (method == null)
                {
                    method = object.getClass().getMethod(methodName, new Class[] { argClass });
                    methodCache.put(cacheKey, method);
                }
                // An exception from the lookup or from the invoked method itself both land in the
                // catch, and both move the search to the superclass. On success, ret holds the
                // method's return value, which is null for a void method.
                ret = method.invoke(object, new Object[] { arg });
            }
            catch (Exception e)
            {
                // Try reverting to a superclass
                argClass = argClass.getSuperclass();
                continue;
            }
            // We succeeded, IN THEORY we are done
            break;
        }
        return (ret);
    }

    /**
     * Looks the method up by the caller-supplied type instead of arg's runtime class, so arg may
     * be null. getMethod finds public methods only. Any failure is swallowed and null is returned.
     */
    public static Object invokeWithType(String methodName, Object object, Object arg, Class type)
    {
        Object ret = null;
        try
        {
            String cacheKey = methodCacheKey(object.getClass(), methodName, type);
            Method method = (Method)methodCache.get(cacheKey);
            if (method == null)
            {
                method = object.getClass().getMethod(methodName, new Class[] { type });
                methodCache.put(cacheKey, method);
            }
            ret = method.invoke(object, new Object[] { arg });
        }
        catch (Exception e)
        {

        }
        return (ret);
    }

    /**
     * Builds keys such as "a.Foo+handle+java.lang.String". A null arg class yields just
     * "a.Foo+handle+".
     */
    private static String methodCacheKey(Class clazz, String methodName, Class arg)
    {
        StringBuffer buf = new StringBuffer(clazz.getName()).append('+');
        buf.append(methodName).append('+');
        if (arg != null)
        {
            buf.append(arg.getName());
        }
        return (buf.toString());
    }

    /**
     * Returns null only when the Introspector also fails, in which case a warning is logged. A
     * successful load of the named class is cast to BeanInfo.
     */
    public static BeanInfo getBeanInfo(Class clazz)
    {
        BeanInfo bi = null;
        try
        {
            bi = (BeanInfo)newInstanceByName(clazz,
                clazz.getName() + strings[0]);

            if (bi == null)
            {
                bi = Introspector.getBeanInfo(clazz);
            }
        }
        catch (Exception e)
        {
            try
            {
                bi = Introspector.getBeanInfo(clazz);
            }
            catch (IntrospectionException e2)
            {
                LOG.warn(strings[1] + clazz, e2);
            }
        }
        return (bi);
    }

    /*
     * Returns a new instance given a class name
     */
    public static Object newInstanceByName(Class clazz, String className)
        throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        // Tries three loaders in order: the class's own loader, then the system loader, then the
        // thread context loader. Failures from the first two are swallowed, while a failure from
        // the last one propagates. The own-loader step is skipped when getClassLoader returns
        // null.
        ClassLoader cl = clazz.getClassLoader();
        if (cl != null)
        {
            try
            {
                return (cl.loadClass(className).newInstance());
            }
            catch (Exception e)
            {

            }
        }

        try
        {
            ClassLoader cl2 = ClassLoader.getSystemClassLoader();
            if (cl2 != null)
            {
                return (cl2.loadClass(className).newInstance());
            }
        }
        catch (Exception e)
        {

        }
        return (Thread.currentThread().getContextClassLoader().loadClass(className).newInstance());
    }

    public static void setBeanAttribute(Class clazz, String attName, Object val)
    {
        // Stores the value as a named attribute on the BeanDescriptor. getBeanAttribute reads
        // attributes back with getValue.
        BeanInfo bi = getBeanInfo(clazz);
        BeanDescriptor bd = bi.getBeanDescriptor();
        bd.setValue(attName, val);
    }

    public static Object getBeanAttribute(Class clazz, String attName)
    {
        BeanInfo bi = getBeanInfo(clazz);
        BeanDescriptor bd = bi.getBeanDescriptor();
        return (bd.getValue(attName));
    }

    /**
     * Searches the descriptors linearly with a case-sensitive exact match on the name, and returns
     * null when there is no match.
     */
    public static PropertyDescriptor findPropertyDescriptor(Class clazz, String property)
    {
        BeanInfo bi = getBeanInfo(clazz);
        PropertyDescriptor[] pds = bi.getPropertyDescriptors();
        for (int i = 0; i < pds.length; i++)
        {
            PropertyDescriptor pd = pds[i];
            if (property.equals(pd.getName()))
            {
                return (pd);
            }
        }
        return (null);
    }

    public static Object getPropertyValue(Object object, String property)
    {
        PropertyDescriptor pd = findPropertyDescriptor(object.getClass(), property);
        // Calls the property's read method with no arguments. If the call fails, the exception
        // goes to Util.impossible; if that returns, null is the result.
        Method rm = pd.getReadMethod();
        Object val = null;
        try
        {
            val = rm.invoke(object, new Object[] {});
        }
        catch (Exception e)
        {
            Util.impossible(e);
        }
        return (val);
    }

    public static void setPropertyAttribute(Class clazz, String property, String attName,
        Object val)
    {
        PropertyDescriptor pd = findPropertyDescriptor(clazz, property);
        // If the property is not found, a message is printed to standard error and nothing is set.
        if (pd == null)
        {
            System.err.println(strings[3] + property + strings[2]
                + clazz);
            return;
        }
        pd.setValue(attName, val);
    }

    public static boolean isDeclaredBean(Object obj)
    {
        BeanInfo bi = getBeanInfo(obj.getClass());
        Boolean isBean = Boolean.FALSE;
        if (bi != null)
        {
            // The attribute keyed by strings[4] must hold a Boolean, or the cast throws
            // ClassCastException. A missing BeanInfo or a missing attribute both count as false.
            isBean = (Boolean)bi.getBeanDescriptor().getValue(strings[4]);
            if (isBean == null)
            {
                isBean = Boolean.FALSE;
            }
        }

        return (isBean.booleanValue());
    }

    /*
     * Strings for obfuscation
     */
    private static String[] strings = {
        xorDecrypt(xorPrepare("")),

        xorDecrypt(xorPrepare("")),

        xorDecrypt(xorPrepare("")),

        xorDecrypt(xorPrepare("")),

        xorDecrypt(xorPrepare("")), };

    /*
     * Decode obfuscated strings
     */
    private static char[] xorPrepare(String s)
    {
        // Only a one-character input is XORed with 93 here, before xorDecrypt runs. Inputs of any
        // other length pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 93;
        }
        return chars;
    }

    private static String xorDecrypt(char[] chars)
    {
        // XORs each character in place with a key chosen by i % 5. Positions 0, 5 and 10 share key
        // 29, and so on around the cycle. Because XOR undoes itself, applying the same cycle twice
        // restores the input. The result is interned, so equal results share one instance.
        for (int i = 0, n = chars.length; i < n; i++)
        {
            int magic;

            switch (i % 5)
            {
                case 0:
                    {
                        magic = 29;
                        break;
                    }

                case 1:
                    {
                        magic = 102;
                        break;
                    }

                case 2:
                    {
                        magic = 4;
                        break;
                    }

                case 3:
                    {
                        magic = 81;
                        break;
                    }

                default:
                    {
                        magic = 93;
                    }
            }

            chars[i] ^= magic;
        }

        return new String(chars).intern();
    }
}
