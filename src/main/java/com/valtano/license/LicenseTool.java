/*
 * Command-line program that writes a license file from option values or reads one back and prints
 * it. setupOptions registers the options. processCommandLine then requires the file option and,
 * for the write option, passes the tool itself to LicenseFactory.fromData; this works because the
 * class implements LicenseData with getters that read the parsed command line. Both write and read
 * may be given in one run, in which case the file is written first and then read back. Option
 * names, descriptions and argument labels all come from static strings built when the class loads.
 */
package com.valtano.license;

import com.valtano.util.AbstractCommandLine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

import org.apache.commons.cli.Option;

/**
 * Command line utility for writing and reading license files.
 */
public class LicenseTool extends AbstractCommandLine
    implements
    LicenseData
{
    /**
     * Option names; each is used both to register its option in setupOptions and to look up its
     * value in the getters, which keeps the two matched.
     */
    public static final String          writeOption            = decodeString(decodeChars(""));
    public static final String          readOption             = decodeString(decodeChars(""));
    public static final String          fileOption             = decodeString(decodeChars(""));
    public static final String          licenseTypeOption      = decodeString(decodeChars(""));
    public static final String          licenseNameOption      = decodeString(decodeChars(""));
    public static final String          codeBaseIdOption       = decodeString(decodeChars(""));
    public static final String          codeBaseVersionOption  = decodeString(decodeChars(""));
    public static final String          codeBaseDateOption     = decodeString(decodeChars(""));
    public static final String          expirationDateOption   = decodeString(decodeChars(""));
    public static final String          productIdOption        = decodeString(decodeChars(""));
    public static final String          hostNameOption         = decodeString(decodeChars(""));

    /**
     * When set, reading a license skips printing it. The field is static, so it is shared by all
     * instances, and resetQuiet clears it.
     */
    public static boolean               quiet;

    /**
     * Description, argument-label and message texts picked by index in setupOptions,
     * processCommandLine and the getters, so reordering the entries changes which text each use
     * receives.
     */
    private static final String         strings[] = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
    };
    
    public static final void resetQuiet()
    {
        quiet = false;
    }

    /**
     * All work happens inside process, so constructing the tool runs the whole command.
     */
    public LicenseTool(String[] args)
    {
        process(args);
    }

    /**
     * Main method of the application
     * 
     * @param argv
     */
    static public void main(String[] argv)
    {
        new LicenseTool(argv);
    }

    protected String getProductName()
    {
        return strings[19];
    }

    protected String getCommandName()
    {
        return strings[20];
    }

    /**
     * Called when the runtime is created
     */
    protected void createRuntime()
    {
    }

    /**
     * Setup the command line options
     */
    protected void setupOptions()
    {
        super.setupOptions();
        // The write and read options take no argument and are only tested for presence; every
        // option registered after them takes one value.
        Option option = new Option(writeOption, null, false, strings[16]);
        _options.addOption(option);

        option = new Option(readOption, null, false, strings[2]);
        _options.addOption(option);
        option =
            new Option(fileOption, null, true, strings[8]);
        option.setArgName(strings[13]);

        _options.addOption(option);

        option = new Option(licenseTypeOption, null, true, strings[3]);
        option.setArgName(strings[17]);
        _options.addOption(option);
        option = new Option(licenseNameOption, null, true, strings[14]);
        option.setArgName(strings[12]);
        _options.addOption(option);
        option = new Option(codeBaseIdOption, null, true, strings[9]);
        option.setArgName(strings[4]);
        _options.addOption(option);
        option = new Option(codeBaseVersionOption, null, true, strings[18]);
        option.setArgName(strings[6]);
        _options.addOption(option);
        option =
            new Option(codeBaseDateOption, null, true, strings[11]);
        option.setArgName(strings[7]);
        _options.addOption(option);
        option =
            new Option(expirationDateOption, null, true, strings[10]);
        // Both date options share one argument label.
        option.setArgName(strings[7]);
        _options.addOption(option);
        option = new Option(productIdOption, null, true, strings[15]);
        option.setArgName(strings[4]);
        _options.addOption(option);
        option = new Option(hostNameOption, null, true, strings[5]);
        // The host name option uses its own name as its argument label instead of a table entry.
        option.setArgName(hostNameOption);
        _options.addOption(option);
    }

    /**
     * Main processing routine
     * 
     * @throws Exception
     */
    protected void processCommandLine(String[] args)
        throws Exception
    {
        // The file option is needed for both reading and writing, so it is checked before either
        // one runs.
        String fileName = _cl.getOptionValue(fileOption);
        if (fileName == null)
        {
            error(strings[1]);
        }

        File file = new File(fileName);
        LicenseInfo licInfo = null;

        if (_cl.hasOption(writeOption))
        {
            // fromData reads its values back through this object's LicenseData getters, so the
            // command line must already be parsed at this point.
            licInfo = LicenseFactory.fromData(this);
            licInfo.save(new FileOutputStream(file));
        }

        if (_cl.hasOption(readOption))
        {
            // Runs after any write above, so giving both options writes the file and then reads
            // back the result.
            licInfo = LicenseFactory.readLicense(new FileInputStream(file));
            if (!quiet)
            {
                System.out.println(licInfo.toString());
            }
        }
    }

    public int getLicenseType()
    {
        // Defaults to 1 when the option is absent; a non-numeric value makes parseInt throw
        // NumberFormatException.
        String str = _cl.getOptionValue(licenseTypeOption);
        if (str != null)
        {
            return Integer.parseInt(str);
        }
        return 1;
    }

    public String getLicenseName()
    {
        // Returns null when the option is absent; the code base version and host name getters
        // behave the same way.
        return _cl.getOptionValue(licenseNameOption);
    }

    public int getCodeBaseId()
    {
        // Defaults to 0 when the option is absent and follows the same parsing rule as the license
        // type; the product id getter does likewise.
        String str = _cl.getOptionValue(codeBaseIdOption);
        if (str != null)
        {
            return Integer.parseInt(str);
        }
        return 0;
    }

    public String getCodeBaseVersion()
    {
        return _cl.getOptionValue(codeBaseVersionOption);
    }

    public Date getCodeBaseDate()
    {
        // Both date getters pass their option name and the same strings entry to processDateArg,
        // which does the parsing.
        return processDateArg(codeBaseDateOption, strings[0]);
    }

    public int getProductId()
    {
        String str = _cl.getOptionValue(productIdOption);
        if (str != null)
        {
            return Integer.parseInt(str);
        }
        return 0;
    }

    public Date getExpirationDate()
    {
        return processDateArg(expirationDateOption, strings[0]);
    }

    public String getHostName()
    {
        return _cl.getOptionValue(hostNameOption);
    }

    /**
     * ************************ START OF CODE OBFUSCATION
     * ******************************
     */
    private static char[] decodeChars(String string)
    {
        char c[] = string.toCharArray();
        // Only a one-character input has its char changed here; longer inputs go to decodeString
        // unchanged.
        if (c.length == 1) c[0] = (char)(c[0] ^ 0x16);
        return c;
    }

    private static String decodeString(char[] c)
    {
        char decoded[] = c;
        for (int i = 0, len = decoded.length; i < len; i++)
        {
            decoded[i] = (char)(decoded[i] ^ (i%5==0?64:i%5==1?89:i%5==2?32:i%5==3?56:22));
        }
        // The result is interned, so equal decoded texts share one String instance.
        return (new String(decoded)).intern();
    }
    /*
     ************************ END OF CODE OBFUSCATION ******************************
     */
}
