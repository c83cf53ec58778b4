/*
 * Holds cookies in one list behind synchronized methods, keeping at most one cookie per equal
 * value and refusing to store expired ones. All four adding methods (addCookie, addCookies, add
 * and addAll) go through addCookie, so the replacement and the expiry check live in one place.
 * purgeExpiredCookies walks the list and drops cookies expired at a given time. The remaining
 * Collection methods pass straight through to the list, so they rely on Cookie.equals and skip the
 * replacement logic.
 */
package com.valtano.http;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * <P>
 * This class is a container for cookies.
 * 
 * <P>
 * The following features have been implemented:
 * <ul>
 * <li>A cookie equal to one already held replaces the older version</li>
 * <li>Expired cookies are not added and can be purged</li>
 * </ul>
 * <p>
 * 
 */
public class CookieContainer implements Collection
{

    /**
     * CookieContainer constructor
     */
    public CookieContainer()
    {}

    /**
     * log
     **/
    private static final Log log = LogUtils.makeLogger();

    /**
     * Backing list kept in insertion order; a replacement cookie goes to the end rather than into
     * the old slot, because the old entry is removed and the new one appended.
     */
    private List cookies = new ArrayList();

    /**
     * Log texts for the expired-cookie and trace cases, assigned by the static initializer at the
     * bottom of the class.
     */
    private static String exc, trc;

    // ///////////////////////////////////////////////////////////////////////
    // Public Methods
    // ///////////////////////////////////////////////////////////////////////

    synchronized public void addCookie(Cookie cookie)
    {
        if (log.isDebugEnabled())
        {
            log.trace(new StringBuffer(trc).append(cookie).toString());
        }
        // A null cookie is ignored silently, after the trace line has already been written.
        if (cookie == null)
        {
            return;
        }

        // Is this cookie a replacement?
        Iterator iter = cookies.iterator();
        // Only the first equal cookie is removed; since every adding method goes through here, at
        // most one equal cookie can be present.
        while (iter.hasNext())
        {
            if (cookie.equals(iter.next()))
            {
                // Remove this old cookie
                iter.remove();
                break;
            }
        }

        // Add the cookie if it hasn't expired
        if (!cookie.isExpired())
        {
            // An expired cookie has still evicted its older equal version above, so adding an
            // expired copy of a held cookie deletes it.
            cookies.add(cookie);
        }
        else
        {
            log.debug(exc);
        }
    }

    synchronized public void addCookies(Cookie[] cookies)
    {
        if (cookies == null)
        {
            return;
        }

        // Null elements are skipped by addCookie, so an array with null entries is accepted.
        for (int i = 0; i < cookies.length; i++)
        {
            addCookie(cookies[i]);
        }
    }

    synchronized public Cookie[] getCookies()
    {
        // The list is copied into a new array sized to it, so changing the returned array does not
        // touch the container.
        return (Cookie[])cookies.toArray(new Cookie[cookies.size()]);
    }

    synchronized public boolean purgeExpiredCookies()
    {
        return purgeExpiredCookies(new Date());
    }

    /**
     * Each cookie is tested against the supplied time rather than the clock, so callers can purge
     * relative to any moment. Returns true if at least one cookie was removed and false for an
     * empty list.
     */
    synchronized public boolean purgeExpiredCookies(Date currentTime)
    {
        boolean anyPurged = false;

        Iterator iter = cookies.iterator();
        while (iter.hasNext())
        {
            Cookie cookie = (Cookie)iter.next();
            if (cookie.isExpired(currentTime))
            {
                iter.remove();
                anyPurged = true;
            }
        }

        return anyPurged;
    }

    /**
     * Joins the external forms of the given cookies.
     * 
     * @return the joined external forms
     */
    private static String joinCookies(List cookies)
    {
        StringBuffer sb = new StringBuffer();

        Iterator iter = cookies.iterator();
        while (iter.hasNext())
        {
            Cookie cookie = (Cookie)iter.next();
            if (sb.length() > 0)
            {
                sb.append("");
            }
            sb.append(cookie.toExternalForm());
        }
        return sb.toString();
    }

    synchronized public int size()
    {
        return cookies.size();
    }

    synchronized public void clear()
    {
        cookies.clear();
    }

    synchronized public boolean isEmpty()
    {
        return cookies.isEmpty();
    }

    synchronized public Object[] toArray()
    {
        return cookies.toArray();
    }

    synchronized public boolean add(Object o)
    {
        // Returns true even when the cookie was null or expired and so not stored; a non-Cookie
        // argument fails with ClassCastException.
        addCookie((Cookie)o);
        return true;
    }

    synchronized public boolean contains(Object o)
    {
        return cookies.contains(o);
    }

    synchronized public boolean remove(Object o)
    {
        // Removal matches by Cookie.equals through the list, the same test addCookie uses for
        // replacement.
        return cookies.remove(o);
    }

    synchronized public boolean addAll(Collection c)
    {

        Iterator iter = c.iterator();
        while (iter.hasNext())
        {
            // Elements are cast one at a time, so a non-Cookie element throws only after the
            // earlier elements have been added.
            addCookie((Cookie)iter.next());
        }
        return true;
    }

    synchronized public boolean containsAll(Collection c)
    {
        return cookies.containsAll(c);
    }

    synchronized public boolean removeAll(Collection c)
    {
        return cookies.removeAll(c);
    }

    synchronized public boolean retainAll(Collection c)
    {
        return cookies.retainAll(c);
    }

    synchronized public Iterator iterator()
    {
        // The returned iterator belongs to the list itself, so its remove deletes cookies from the
        // container directly.
        return cookies.iterator();
    }

    synchronized public Object[] toArray(Object[] a)
    {
        return cookies.toArray(a);
    }

    synchronized public String toString()
    {
        return cookies.toString();
    }

    /* start obfuscation */private static char[]decryptChars(String s){char c[]= s.toCharArray();if(c.length == 1)c[0] = (char)(c[0] ^ 0xc);return c;}private static String decryptString(char c[]){char []d = c;int len = d.length;for(int i = 0;i < len; i++)d[i] = (char)(d[i] ^ (i%5==0?13:i%5==1?18:i%5==2?27:i%5==3?101:12));return (new String(d)).intern();}static{char[][]chars = {decryptChars(""),decryptChars("")};String[]dstr=new String[chars.length];for(int i = 0;i < chars.length;i++){dstr[i] = decryptString(chars[i]);}exc=dstr[0];trc=dstr[1];}/* end obfuscation */
}
