package com.valtano.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FogBugzReport
{
    private String userName;

    private String project;

    private String area;

    private String description;

    private String extraInformation;

    private String customerEmail;

    private boolean forceNewBug;

    private String fogBugzUrl;

    private String defaultMsg;

    private String version;

    private Throwable exception;

    private String message;

    private String whatHappened;

    private int response;

    protected static final int MAX_DESCRIPTION_LENGTH = 100;

    protected static final int BUFFER_SIZE = 16108;

    private static final boolean VERBOSE = true;

    static Class exceptionClass;

    private static String[] strings = new String[] {
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")) };

    public FogBugzReport(String fogBugzUrl, String userName)
    {
        if((fogBugzUrl == null) || (fogBugzUrl.length() == 0))
            throw new IllegalArgumentException(strings[14]);
        if((userName == null) || (userName.length() == 0))
            throw new IllegalArgumentException(strings[13]);
        this.fogBugzUrl = fogBugzUrl;
        this.userName = userName;
    }

    public String submit() throws HttpResponseException
    {
        if((description == null) || (description.length() == 0))
            throw new IllegalArgumentException(strings[27]);
        if((project == null) || (project.length() == 0))
            throw new IllegalArgumentException(strings[31]);
        if((area == null) || (area.length() == 0))
            throw new IllegalArgumentException(strings[37]);
        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append(strings[32]);
            sb.append(UrlUtils.encodeQuery(description));
            if(customerEmail != null)
            {
                sb.append(strings[35]);
                sb.append(UrlUtils.encodeQuery(customerEmail));
            }
            if(userName != null)
            {
                sb.append(strings[36]);
                sb.append(UrlUtils.encodeQuery(userName));
            }
            sb.append(strings[40]);
            sb.append(UrlUtils.encodeQuery(project));
            sb.append(strings[28]);
            sb.append(UrlUtils.encodeQuery(area));
            sb.append(strings[29]);
            sb.append(forceNewBug == true ? "" : "");
            if(extraInformation != null)
            {
                sb.append(strings[38]);
                sb.append(UrlUtils.encodeQuery(extraInformation));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    fogBugzUrl).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod(strings[41]);
            OutputStream outStream = connection.getOutputStream();
            byte[] data = sb.toString().getBytes(strings[34]);
            outStream.write(data);
            outStream.close();
            response = connection.getResponseCode();
            if(response != HttpURLConnection.HTTP_OK)
                throw new HttpResponseException(strings[30], response);
            InputStream inStream = connection.getInputStream();
            String reply = Util.getStringFromInputStream(inStream);
            inStream.close();
            String result = parseResponse(reply);
            return "".equals(result) ? defaultMsg : result;
        }
        catch(CodedIOException e)
        {
            Util.impossible(e);
        }
        catch(MalformedURLException e)
        {
            Util.impossible(e);
        }
        catch(HttpResponseException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            HttpResponseException e2 = new HttpResponseException(
                    strings[33],
                    response);
            e2.initCause(e);
            throw e2;
        }
        Util.impossible(strings[39]);
        return null;
    }

    public void setProxy(String server, int port)
    {
        Properties props = System.getProperties();
        props.remove(strings[17]);
        props.remove(strings[16]);
        if((server != null) && (server.length() > 0))
        {
            props.put(strings[17], server);
        }
        if(port > 0)
        {
            props.put(strings[16], Integer.toString(port));
        }
    }

    public void setException(Throwable e)
    {
        if(e == null)
            throw new IllegalArgumentException(strings[11]);
        exception = e;
    }

    public static String reportBug(String fogBugzUrl, String userName,
            String project, String area, String customerEmail,
            boolean forceNewBug, String defaultMsg, String description,
            String extraInformation) throws HttpResponseException
    {
        if((fogBugzUrl == null) || (fogBugzUrl.length() == 0))
            throw new IllegalArgumentException(strings[14]);
        if((userName == null) || (userName.length() == 0))
            throw new IllegalArgumentException(strings[13]);
        if((project == null) || (project.length() == 0))
            throw new IllegalArgumentException(strings[12]);
        if((area == null) || (area.length() == 0))
            throw new IllegalArgumentException(strings[15]);
        if((description == null) || (description.length() == 0))
            throw new IllegalArgumentException(strings[26]);
        FogBugzReport report = new FogBugzReport(fogBugzUrl, userName);
        report.project = project;
        report.area = area;
        report.description = description;
        report.customerEmail = customerEmail == null ? "" : customerEmail;
        report.forceNewBug = forceNewBug;
        report.extraInformation = extraInformation == null ? ""
                : extraInformation;
        report.defaultMsg = defaultMsg == null ? "" : defaultMsg;
        return report.submit();
    }

    public static String reportException(String fogBugzUrl, String userName,
            String project, String area, String customerEmail,
            boolean forceNewBug, String defaultMsg, Exception e, String version)
            throws HttpResponseException
    {
        if((fogBugzUrl == null) || (fogBugzUrl.length() == 0))
            throw new IllegalArgumentException(strings[14]);
        if((userName == null) || (userName.length() == 0))
            throw new IllegalArgumentException(strings[13]);
        if((project == null) || (project.length() == 0))
            throw new IllegalArgumentException(strings[12]);
        if((area == null) || (area.length() == 0))
            throw new IllegalArgumentException(strings[15]);
        if(e == null)
            throw new IllegalArgumentException(strings[11]);
        FogBugzReport report = new FogBugzReport(fogBugzUrl, userName);
        report.project = project;
        report.area = area;
        report.setException(e);
        report.setVersion(version);
        report.customerEmail = customerEmail == null ? "" : customerEmail;
        report.forceNewBug = forceNewBug;
        report.defaultMsg = defaultMsg == null ? "" : defaultMsg;
        report.prepareDetails();
        return report.submit();
    }

    public void clearDescription()
    {
        description = null;
        extraInformation = null;
    }

    public void prepareDetails()
    {
        StringBuffer sb = new StringBuffer();
        sb
                .append(new StringBuffer(strings[9]).append(
                        System.getProperty(strings[10])).append(
                        "\n").toString());
        sb.append(new StringBuffer(strings[7])
                .append(System.getProperty(strings[6]))
                .append(strings[3])
                .append(System.getProperty(strings[2]))
                .append(strings[3])
                .append(System.getProperty(strings[4])).append("\n")
                .toString());
        sb
                .append(new StringBuffer(strings[8])
                        .append(System.getProperty(strings[5])).append("\n")
                        .toString());
        sb
                .append(new StringBuffer(strings[0])
                        .append(System.getProperty(strings[1])).append("\n")
                        .toString());
        if( message != null)
            sb.append(new StringBuffer(String.valueOf(message)).append("\n")
                    .toString());
        if(whatHappened != null)
            sb.append(new StringBuffer(String.valueOf(whatHappened)).append(
                    "\n").toString());
        if(exception != null)
            sb.append(Util.getExceptionString(exception));
        extraInformation = sb.toString();
        if(exception != null)
            description = buildSignature(exception);
        else
            description = getMessage();
        if(description != null)
            description = description.substring(0, Math.min(
                    MAX_DESCRIPTION_LENGTH, description.length()));
        if((version != null) && (description != null))
            description = new StringBuffer(String.valueOf(description)).append(
                    "").append(version).toString();
    }

    private String parseResponse(String reply) throws HttpResponseException
    {
        Matcher matcher = Pattern.compile(strings[23],
                Pattern.CASE_INSENSITIVE).matcher(reply);
        if(matcher.matches())
        {
            return matcher.group(1);
        }
        else
        {
            Matcher matcher2 = Pattern.compile(strings[25],
                    Pattern.CASE_INSENSITIVE).matcher(reply);
            if(matcher2.matches())
            {
                throw new HttpResponseException(matcher2.group(1), response);
            }
        }
        Util.impossible(new StringBuffer(strings[24])
                .append(reply).toString());
        return null;
    }

    // Builds a short bug signature from the exception message and the
    // first usable stack frame location
    private String buildSignature(Throwable e)
    {
        if(e == null)
            throw new IllegalArgumentException(strings[11]);
        String signature = Util.getExceptionMessage(e, !Util.FOR_USER).replace(
                '\n', ':');
        String stackTrace = Util.getExceptionString(e);
        int pos = stackTrace.indexOf('\n');
        if(exceptionClass == null)
        {
            try
            {
                exceptionClass = Class.forName(strings[20]);
            }
            catch(ClassNotFoundException e1)
            {
                throw new NoClassDefFoundError(e1.getMessage());
            }
        }
        if(stackTrace.indexOf(exceptionClass.getName()) >= 0)
        {
            pos = stackTrace.indexOf(strings[22]);
            if(pos < 0)
                pos = stackTrace.indexOf('\n');
        }
        String cause = null;
        for(;;)
        {
            pos = stackTrace.indexOf(strings[21], pos);
            if(pos == -1)
            {
                cause = stackTrace.substring(0, stackTrace.indexOf('\n'));
                break;
            }
            String line = stackTrace.substring(pos, stackTrace.indexOf('\n',
                    pos));
            int foreignPos = line.indexOf(strings[18]);
            if(foreignPos >= 0)
                pos++;
            else
            {
                int linePos = stackTrace.indexOf('(', pos);
                cause = stackTrace.substring(linePos + 1, stackTrace.indexOf(
                        strings[19], linePos));
                break;
            }
        }
        signature += "";
        signature += cause;
        return signature;
    }

    public String getInfoToShow()
    {
        prepareDetails();
        StringBuffer sb = new StringBuffer();
        if(customerEmail != null)
            sb.append(new StringBuffer(String.valueOf(customerEmail)).append(
                    "\n").toString());
        if(description != null)
            sb.append(new StringBuffer(String.valueOf(description)).append("\n")
                    .toString());
        if(extraInformation != null)
            sb.append(extraInformation);
        return sb.toString();
    }

    public String getArea()
    {
        return area;
    }

    public void setArea(String area)
    {
        this.area = area;
    }

    public String getCustomerEmail()
    {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail)
    {
        this.customerEmail = customerEmail;
    }

    public String getDefaultMsg()
    {
        return defaultMsg;
    }

    public void setDefaultMsg(String defaultMsg)
    {
        this.defaultMsg = defaultMsg;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getExtraInformation()
    {
        return extraInformation;
    }

    public String getFogBugzUrl()
    {
        return fogBugzUrl;
    }

    public void setFogBugzUrl(String fogBugzUrl)
    {
        this.fogBugzUrl = fogBugzUrl;
    }

    public boolean isForceNewBug()
    {
        return forceNewBug;
    }

    public void setForceNewBug(boolean forceNewBug)
    {
        this.forceNewBug = forceNewBug;
    }

    public String getProject()
    {
        return project;
    }

    public void setProject(String project)
    {
        this.project = project;
    }

    public int getResponse()
    {
        return response;
    }

    public void setResponse(int response)
    {
        this.response = response;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getWhatHappened()
    {
        return whatHappened;
    }

    public void setWhatHappened(String whatHappened)
    {
        this.whatHappened = whatHappened;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    private static char[] toChars(String s)
    {
        char[] c = s.toCharArray();
        if(c.length == 1)
            c[0] ^= 0xb;
        return c;
    }

    // XORs the characters with a repeating five-value key
    private static String decode(char[] data)
    {
        for( int a = 0, n = data.length; a < n; a++ )
            data[a] ^= a % 5 == 0 ? '(' : a % 5 == 1 ? 'M'
                    : a % 5 == 2 ? '?' : a % 5 == 3 ? ' ' : '\u000B';
        return new String(data).intern();
    }
}
