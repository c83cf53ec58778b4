package com.valtano.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Generic class for processing command lines
 */
public abstract class AbstractCommandLine {

  private final static Log _log = LogUtils.makeLogger();

  public final static String OPT_VERSION = decodeString(decodeChars(""));
  public final static String OPT_HELP = decodeString(decodeChars(""));
  public final static String OPT_COMMANDFILE = decodeString(decodeChars(""));
  public final static String OPT_TIMING = decodeString(decodeChars(""));
  public final static String OPT_LICENSE = decodeString(decodeChars(""));

  protected String _version;

  protected Options _options = new Options();

  // These are available to all the subclasses
  protected CommandLine _cl;
  protected String[] _args;

  // Last error message reported, read by tests
  public static String _testErrorMessage = null;

  // When set, errors are not printed to the console
  public static boolean _testSuppressErrors = false;

  protected File _licenseFile;

  protected boolean _timing;
  protected long _startTime;
  protected int _timesExecuted;

  // Command line processing
  protected final static boolean SHOW_HELP = true;
  protected final static boolean DO_THROW = true;
  protected final static boolean WARNING = true;

  private static String[] strings = {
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
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars(""))
  };

  /**
   * Return the name of the product
   */
  protected abstract String getProductName();

  /**
   * Return the name of the command
   */
  protected abstract String getCommandName();

  /**
   * Create the runtime object
   */
  protected abstract void createRuntime() throws Exception;

  /**
   * Process the command line arguments
   */
  protected abstract void processCommandLine(String[] args) throws Exception;

  public AbstractCommandLine() {
    _testErrorMessage = null;
  }

  /**
   * Reads arguments from a file, one command line per line.
   *
   * @param file the file to read
   * @return a List with the arguments of each line (each entry as a String[]).
   */
  public static List readArgsFromFile(File file) throws IOException {
    List list = new ArrayList();
    LineNumberReader reader = new LineNumberReader(new BufferedReader(
        new FileReader(file)));
    try {
      while (true) {
        String line = reader.readLine();
        if (line == null)
          break;

        list.add(ArgSplitter.split(line));
      }
    } finally {
      reader.close();
    }

    return list;
  }

  /**
   * Report a warning and does not throw an exception.
   */
  protected void warning(String error) {
    error(error, null, !SHOW_HELP, !DO_THROW, WARNING);
  }

  /**
   * Report an error and throws an exception.
   * @param error
   */
  protected void error(String error) {
    error(error, null, !SHOW_HELP, DO_THROW, !WARNING);
  }

  /**
   * Report an error and does not throw an exception.
   * @param error
   */
  protected void errorNoThrow(String error) {
    error(error, null, !SHOW_HELP, !DO_THROW, !WARNING);
  }

  /**
   * Report an error and throws an exception.
   * @param error
   * @param showHelp show help as well
   */
  protected void error(String error, boolean showHelp) {
    error(error, null, showHelp, DO_THROW, !WARNING);
  }

  /**
   * Report an error and does not throw an exception.
   *
   * @param error message to display
   * @param t throwable associated with it.
   */
  protected void error(String error, Throwable t) {
    error(error, t, !SHOW_HELP, !DO_THROW, !WARNING);
  }

  protected void error(String error, Throwable t, boolean showHelp, boolean doThrow,
                       boolean isWarning) {

    if (isWarning) {
      error = strings[0] + error;
    }

    // Log errors and show for console applications

    _testErrorMessage = error;

    if (isWarning) {
      _log.warn(strings[1] + Util.arrayToString(_args));
      _log.warn(error, t);
    }
    else {
      _log.error(strings[1] + Util.arrayToString(_args));
      _log.error(error, t);
    }

    if (!_testSuppressErrors) {
      System.err.println(strings[1] + Util.arrayToString(_args));
      System.err.println(error);
      if (t != null) {
        t.printStackTrace(System.err);
      }

      if (showHelp) {
        printHelp();
      }
    }

    if (doThrow) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Print the help for command line.
   */
  protected void printHelp() {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp(getCommandName(), _options);
  }

  protected void printVersion() {
    String version = strings[8] + getProductName() + strings[9] + _version
        + strings[7];
    _log.info(version);
    System.out.println(version);
  }

  protected boolean isHelp(String myArg) {
    if (myArg == null)
      return false;

    if (myArg.equalsIgnoreCase(strings[6]) || myArg.equalsIgnoreCase(strings[5]))
      return true;

    return false;
  }

  protected Date processDateArg(String optName, String dateFormat) {
    String strDate = _cl.getOptionValue(optName);
    if (strDate == null)
      return null;

    DateFormat dateFmt = new SimpleDateFormat(dateFormat);
    Date date = null;
    try {
      date = dateFmt.parse(strDate);
    }
    catch (ParseException e) {
      error(strings[10] + strDate);
    }
    return date;
  }

  /**
   * Set up the options for the command line arguments
   */
  protected void setupOptions() {
    _options.addOption(OPT_VERSION, null, false, strings[13]);
    _options.addOption(OPT_HELP, null, false, strings[12]);

    Option option;

    option = new Option(OPT_COMMANDFILE, null, true, strings[11]);
    option.setArgName(strings[15]);
    _options.addOption(option);

    _options.addOption(OPT_TIMING, null, false, strings[16]);

    option = new Option(OPT_LICENSE, null, true, strings[14]);
    option.setArgName(strings[15]);
    _options.addOption(option);
  }

  /**
   * Process the command file option
   * @throws Exception
   */
  protected void processFile() throws Exception {
    File file = new File(_cl.getOptionValue(OPT_COMMANDFILE));
    if (!file.exists()) {
      error(strings[3] + file + strings[2]);
    }

    Iterator argIt = readArgsFromFile(file).iterator();
    while (argIt.hasNext()) {
      _args = (String[])argIt.next();
      if (_args.length == 0)
        continue;
      if (_args[0].startsWith("")) {
        continue;
      }
      if (_log.isInfoEnabled()) {
        _log.info(strings[4] + Util.arrayToString(_args));
      }

      CommandLineParser clParser = new GnuParser();
      try {
        _cl = clParser.parse(_options, _args);
      }
      catch (org.apache.commons.cli.ParseException e) {
        error(e.getMessage(), SHOW_HELP);
        return;
      }

      callProcessCommandLine(_args);
    }
  }

  /**
   * Passes one command line on to processCommandLine.
   * @param args
   * @throws Exception
   */
  protected void callProcessCommandLine(String[] args) throws Exception {
    processCommandLine(args);
  }

  /**
   * The hook to let subclasses do their initial work before the command line
   * is processed, only called after the runtime is created. For -help, etc.,
   * this is never called.
   * @param args
   * @throws Exception
   */
  protected void initialProcessCommandLine(String[] args) throws Exception {
  }

  /**
   * The hook to let subclasses do their pre runtime work before the command line
   * is processed.
   * @param args
   * @throws Exception
   */
  protected void preRuntimeProcessCommandLine(String[] args) throws Exception {
  }

  /**
   * Process the arguments from the command line.
   */
  protected void process(String[] args) {
    try {
      _args = args;
      setupOptions();

      CommandLineParser clParser = new GnuParser();
      try {
        _cl = clParser.parse(_options, _args);
      }
      catch (MissingOptionException e) {
        error(strings[25] + e.getMessage(), SHOW_HELP);
        return;
      }
      catch (org.apache.commons.cli.ParseException e) {
        error(e.getMessage(), SHOW_HELP);
        return;
      }

      if (_cl.hasOption(OPT_HELP)) {
        printHelp();
        return;
      }

      if (_cl.hasOption(OPT_VERSION)) {
        printVersion();
        return;
      }

      if (_cl.hasOption(OPT_LICENSE)) {
        String licenseFilename = _cl.getOptionValue(OPT_LICENSE);
        _licenseFile = new File(licenseFilename);
        if (!_licenseFile.exists()) {
          error(strings[19] + _licenseFile + strings[18]);
        }
      }

      preRuntimeProcessCommandLine(args);

      try {
        createRuntime();
      }
      catch (Exception e) {
        errorNoThrow(e.getMessage());
        Throwable nested = Util.getExceptionCause(e);
        while (nested != null) {
          System.err.println(strings[22] + nested.getMessage());
          nested = Util.getExceptionCause(nested);
        }

        return;
      }

      if (_cl.hasOption(OPT_TIMING)) {
        _timing = true;
        _startTime = System.currentTimeMillis();
      }

      initialProcessCommandLine(args);

      if (_cl.hasOption(OPT_COMMANDFILE)) {
        if (_log.isInfoEnabled()) {
          _log.info(strings[21] + Util.arrayToString(args));
        }
        processFile();
      }
      else {
        if (_log.isInfoEnabled()) {
          _log.info(strings[23] + Util.arrayToString(args));
        }
        callProcessCommandLine(args);
      }

      if (_timing) {
        long totalTime = System.currentTimeMillis() - _startTime;
        System.err.println(strings[20] + totalTime);
        System.err.println(strings[17] + _timesExecuted);
        System.err
            .println(strings[24] +
                     ( ( (float)totalTime) / _timesExecuted));
      }
    }
    // Thrown by error() to stop processing
    catch (IllegalArgumentException e) {
      return;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static String decodeString(char[] p) {
    int l = p.length;
    for (int i = 0, l2 = l; i < l2; i++) {

      int m = 0;
      switch (i % 5) {
        case 0:
          m = 0x007;
          break;
        case 1:
          m = 0x051;
          break;
        case 2:
          m = 0x059;
          break;
        case 3:
          m = 0x034;
          break;
        case 4:
          m = 0x076;
          break;
      }
      p[i] ^= m;
    }
    return new String(p).intern();
  }

  private static char[] decodeChars(String s) {
    char[] p = s.toCharArray();
    if (p.length == 1) {
      p[0] ^= 0x76;
    }
    return p;
  }

}
