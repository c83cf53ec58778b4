package com.valtano.license;

import com.valtano.util.FileUtils;
import com.valtano.util.Log;
import com.valtano.util.LogUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Handles the business logic of checking and getting licenses for the base
 * code. The details specific to each licensed set of code are handled by
 * its LicenseConfig.
 */
public class LicenseChecker
{
  private static final Log log = LogUtils.makeLogger();

  // License status codes, named by getStatusName
  public static final int STATUS_UNKNOWN = 0;
  public static final int STATUS_EVAL = 1;
  public static final int STATUS_REGISTERED = 2;
  public static final int STATUS_EXPIRED = 3;

  // Errors that can happen when determining the license
  public static final int TYPE_NONE = 0;
  public static final int TYPE_EVAL = 1;
  public static final int TYPE_FULL = 2;
  public static final int TYPE_PURCHASE = 3;
  public static final int TYPE_EXPIRED = 4;
  public static final int TYPE_INVALID = 5;
  public static final int TYPE_ERROR = 6;

  protected static final String DEFAULT_NAME = decodeChars(decodeString(""));

  // Part of the license server URL; read from a system property
  protected String userAgent;

  // The system property used to obtain the user agent
  public static final String propertyName = decodeChars(decodeString(""));

  static final boolean checksEnabled = true;
  static final boolean trialEnabled = true;

  protected LicenseConfig licenseConfig;

  // Part of the license server URL, following the user agent
  protected static String serverPath = decodeChars(decodeString(""));

  // Processing state
  protected static final int STATE_START = 0;
  protected static final int STATE_EVAL_ACTIVE = 1;
  protected static final int STATE_DONE = 2;

  protected int state;

  // The license information determined for the code
  protected LicenseInfo license;

  // The license key (obtained from the licensed code)
  protected String licenseKey;

  // indicates that the UI has requested that we retry the license check sequence
  protected boolean retryRequested;

  // The user has cancelled out of this process
  protected boolean cancelled;

  /**
   * Create a new LicenseCheck
   * @param licenseConfig controlling parameters
   */
  public LicenseChecker(LicenseConfig licenseConfig)
  {
    this.licenseConfig = licenseConfig;

    // Determine the user agent
    try {
      userAgent = System.getProperty(propertyName);
    }
    catch (SecurityException e) {
      if (log.isDebugEnabled())
        log.debug(strings[41], e);
    }
    if (userAgent == null)
      userAgent = strings[42];
  }

  /**
   * Return the eval license file that is used by this code
   * @return the eval license file.
   */
  public File getEvalLicenseFile()
  {
    String fileName = licenseConfig.getEvalLicenseFileName();
    if (fileName == null) 
      Util.impossible(strings[5]);
    String homeDir = System.getProperty(strings[6]);
    File f = new File(homeDir + File.separator + fileName);
    return f;
  }

  /**
   * Return the current license. Call this after resolveLicense has been called.
   */
  public LicenseInfo getLicense()
  {
    return license;
  }

  /**
   * Return the licensed code associated with this checker.
   */
  public LicenseConfig getLicensedCode()
  {
    return licenseConfig;
  }

  /**
   * Return the eval license file as a URL.
   * @return the eval license file as a URL
   */
  public URL getEvalLicenseUrl()
  {
    File f = getEvalLicenseFile();
    try {
      return f.toURI().toURL();
    }
    catch (MalformedURLException e) {
      // URL is under our control, this cannot happen
      Util.impossible(e);
    }
    return null;
  }

  /**
   * Find and load an appropriate license for use by the base code. The
   * license file is tried first, then the eval license if eval is allowed.
   * @return the license that is to be used by the licensed code, or
   * <code>null</code> if cancelled by the user.
   */
  public LicenseInfo resolveLicense()
  {
    URL evalLicenseUrl = null;

    if (licenseConfig.isAllowEval()) 
      // Save the eval license here since it could be used two different places
      evalLicenseUrl = getEvalLicenseUrl();

    //State machine to determine basic action
    URL nextUrl = licenseConfig.getLicenseUrl();
    while (true) {

      // Flag from a nested call to a function indicating that we should
      // retry the license check
      retryRequested = false;

      // Start of checking
      if (licenseConfig.isAllowEval() && state == STATE_START) {
        state = STATE_EVAL_ACTIVE;  
      }

      // The eval license is the last one tried
      if (nextUrl == evalLicenseUrl)
        state = STATE_DONE;

      license = loadLicense(nextUrl);
      
      if (license != null) {
        int exceptionType = license.validate(licenseConfig);

        if (exceptionType == TYPE_NONE)
          // It's fine like that 
          return license;
  
        String exceptionMsg = getTypeDescription(exceptionType);
        
        // Give the licensed code a chance to resolve the issue itself.
        if (licenseConfig.checkLicense(this,
                                       license,
                                       exceptionMsg,
                                       licenseConfig.isAllowRegister())) {
          if (cancelled)
            return null;
          
          // Retry with the license file
          if (retryRequested) {
            nextUrl = licenseConfig.getLicenseUrl();
            continue;
          }
        }
        else if (licenseConfig.isAllowRegister()) {
          // There was an issue with the current license which we cannot
          // correct automatically, but registration is allowed so
          // return the license as it is
          return license;
        }
       
        if (cancelled)
          return null;
      }
      
      if (licenseConfig.isAllowEval() && 
          state != STATE_DONE) {
        // Try the eval license next
        nextUrl = evalLicenseUrl;
        continue;
      }

      break;
    }

    int action;
    if (licenseConfig.isAllowRegister()) 
      // Ask for registration
      action = 2;
    
    else if (licenseConfig.isAllowEval())    
      // Create and use an eval license
      action = 3;
  
    else
      // There is something wrong, but there's not much we can do
      return license;


    license = processLicenseState(license, 
                                  licenseConfig.getLicenseUrl(),
                                  0, 
                                  0, 
                                  action);

    if (cancelled)
      return null;

    return license;
  }
  
  /**
   * Read in the license file. If there are any errors, it just returns
   * null. Save this license in this.license.
   * @param url The URL of the license to fetched.
   */
  protected LicenseInfo loadLicense(URL url) {
      // Get a current license
      LicenseInfo linfo = null;
      if (url != null) {
        try {
          linfo = LicenseFactory.readLicense(FileUtils.openStream(url));
        }
        catch (IOException e) {
          // Does not exist, fine.
        }
      }

      // Remember the license 
      license = linfo;
      return linfo;
  }
  
  /**
   * Determine the new license to use for the current code. 
   * @param linfo The current license. Maybe null
   * if there is no current license (previous loadLicense failed)
   * @param url The URL of the license file to be written on registration.
   * @param ivystatus The success/failure status of the last registration attempt
   * @param ivyreason The reason passed on with the status
   * @param action the kind of processing to do: 2 to ask for registration,
   * 3 to create and use an eval license.
   */
  protected LicenseInfo processLicenseState(LicenseInfo linfo, 
                                            URL url,
                                            int ivystatus, 
                                            int ivyreason, 
                                            int action)
  {
    boolean doneMachine = false;

    URL urlRetEval;
    int exceptionType;
    while (!doneMachine) {
      switch (action) {
      case 2 :
        // Report the status and ask the licensed code for the license key
        reportStatus(linfo, ivystatus, ivyreason);
        if (cancelled)
          doneMachine = true;

        if (licenseKey == null) {
          if (licenseConfig.isAllowEval()) 
            action = 3;
          else
            doneMachine = true;
          break;
        }

        // Fetch from the server and put on the disk
        ivystatus = fetchLicenseFromServer(url);

        if (ivystatus == 0) {
          linfo = loadLicense(url);
          licenseConfig.checkLicense(this,
                                     linfo,
                                     strings[16],
                                     false);
          doneMachine = true;
        }
        // Otherwise loop back and report the failure
        break;

      case 3:
        // If no eval file exists, create one
        urlRetEval = getEvalLicenseUrl();
        createEvalLicense();

        linfo = loadLicense(urlRetEval);

        if (linfo != null) {
          // Is the eval license good?
          exceptionType = license.validate(licenseConfig);
          if (exceptionType != TYPE_NONE) {
            state = STATE_DONE;
            String exceptionMsg = getTypeDescription(exceptionType);
            licenseConfig.checkLicense(this,
                                       license,
                                       exceptionMsg,
                                       licenseConfig.isAllowRegister());
          }
        }
        doneMachine = true;
        break;

      default:
        Util.impossible(strings[1] + action);
      }
    }
    this.license = linfo;
    return linfo;
  }

  /**
   * The user has requested registration. Asks for the registration
   * information and returns the resulting license.
   * @return the license obtained by registration or evaluation.
   */
  public LicenseInfo registerLicense() 
  {
    retryRequested = true;
    return processLicenseState(null, 
                               licenseConfig.getLicenseUrl(),
                               0, 
                               0, 
                               2);
  }

  /**
   * Indicates whether the eval option is possible in the current context.
   * @return true if eval is possible
   */
  public boolean isEvalPossible() {
    if (state == STATE_EVAL_ACTIVE)
      return true;
    return false;
  }

  /**
   * Cancel this request.
   */
  public void cancel() {
    cancelled = true;
  }

  /**
   * Create an eval license if it doesn't exist.
   */
  protected void createEvalLicense()
  {
    File file = getEvalLicenseFile();
    if (!file.exists()) {
      // Create a new eval file
      LicenseInfo newEvalInfo = LicenseFactory.fromData(licenseConfig);

      newEvalInfo.setLicenseType(2);

      // Record the host we are running on
      newEvalInfo.setHostName(Util.getHostName());
      
      try {
        newEvalInfo.save(new FileOutputStream(file));
      }
      catch (FileNotFoundException e) {
        // Should not happen
        Util.impossible();
      }
      catch (IOException e) {
        // Should not happen
        Util.impossible();
      }
    }
  }

  /**
   * Access the licensing server. Set up the proxy system properties,
   * fetch the URL, restore the system properties, parse the results and
   * write the new license to the license file.
   * @param url the URL of the license file
   * @return 0 on success, 2 on an I/O error, 3 or 4 for errors reported
   * by the server
   */
  protected int fetchLicenseFromServer(URL url)
  {
    URL ourl = null;
    String hostName = Util.getHostName();
    try {
      ourl = new URL(strings[53] + userAgent + serverPath 
          + strings[70] + licenseKey
          + strings[68] + hostName);
    }
    catch (MalformedURLException e) {
      Util.impossible(e);
    }

    if (log.isDebugEnabled())
      log.debug(strings[56] + ourl);

    // Save the proxy system properties
    String oldProxyHost = null;
    String oldProxyPort = null;

    // Temporarily set up the system properties
    if (licenseConfig.getProxyHost() != null) {
      oldProxyHost = System.getProperty(strings[73]);
      oldProxyPort = System.getProperty(strings[58]);
      System.setProperty(strings[73], licenseConfig.getProxyHost());
      System.setProperty(strings[58],
                         Integer.toString(licenseConfig.getProxyPort()));

    }
    String licTxt = null;
    try {
      HttpURLConnection con = (HttpURLConnection)ourl.openConnection();
      int responseCode = con.getResponseCode();
      if (responseCode != 200) {
        throw new IOException(strings[63] + responseCode);
      }

      licTxt = Util.getStringFromInputStream(con.getInputStream());

    }
    catch (IOException e) {
      if (oldProxyHost != null) {
        System.setProperty(strings[73], oldProxyHost);
        System.setProperty(strings[58], oldProxyPort);
      }
      return 2;
    }
    if (oldProxyHost != null) {
      System.setProperty(strings[73], oldProxyHost);
      System.setProperty(strings[58], oldProxyPort);
    }

    if (log.isDebugEnabled())
      log.debug(strings[63] + licTxt);
    
    Document doc = null;
    try {
      doc = XmlUtils.parseDocument(new InputSource(new StringReader(licTxt)));
    }
    catch (Exception e) {
      Util.impossible(strings[64] + licTxt, e);
    }

    // See if there is an error element
    NodeList nl = doc.getElementsByTagName(strings[66]);
    if (nl.getLength() > 0) {
      String errorText = XmlUtils.getElementText((Element) nl.item(0));
      if (errorText.equals(strings[59]))
        return 4;
      if (errorText.equals(strings[67]))
        return 3;
      Util.impossible(strings[57]
          + errorText);
    }

    // Fill in the license info with the new license
    LicenseInfo newLicenseInfo = LicenseFactory.createLicense();
    newLicenseInfo.setHostName(hostName);
    newLicenseInfo.setLicenseType(1);

    nl = doc.getElementsByTagName(strings[72]);
    if (nl.getLength() > 0) {
      String pidStr = XmlUtils.getElementText((Element) nl.item(0));
      newLicenseInfo.addProductId(Integer.parseInt(pidStr));
    }

    nl = doc.getElementsByTagName(strings[60]);
    if (nl.getLength() > 0) {
      String cbidStr = XmlUtils.getElementText((Element) nl.item(0));
      newLicenseInfo.setCodeBaseId(Integer.parseInt(cbidStr));
    }

    nl = doc.getElementsByTagName(strings[65]);
    if (nl.getLength() > 0) {
      String version = XmlUtils.getElementText((Element) nl.item(0));
      newLicenseInfo.setCodeBaseVersion(version);
    }

    nl = doc.getElementsByTagName(strings[71]);
    if (nl.getLength() > 0) {
      String dateText = XmlUtils.getElementText((Element) nl.item(0));
      newLicenseInfo.setCodeBaseDate(parseDate(dateText));
    }

    nl = doc.getElementsByTagName(strings[61]);
    if (nl.getLength() > 0) {
      String edateText = XmlUtils.getElementText((Element) nl.item(0));
      newLicenseInfo.setExpirationDate(parseDate(edateText));
    }

    nl = doc.getElementsByTagName(strings[62]);
    if (nl.getLength() > 0) {
      String name = XmlUtils.getElementText((Element) nl.item(0));
      newLicenseInfo.setName(name);
    }

    nl = doc.getElementsByTagName(strings[69]);
    if (nl.getLength() > 0) {
      newLicenseInfo.setRegisterOption(true);
    }

    nl = doc.getElementsByTagName(strings[55]);
    if (nl.getLength() > 0) {
      newLicenseInfo.setPurchaseOption(true);
    }

    nl = doc.getElementsByTagName(strings[54]);
    if (nl.getLength() > 0) {
      newLicenseInfo.setPurchaseUrl(XmlUtils.getElementText((Element) nl.item(0)));
    }

    // Now write the license information out to disk
    try {
      newLicenseInfo.save(new FileOutputStream(licenseConfig.getLicenseFile()));
    }
    catch (FileNotFoundException e) {
      // Should not happen
      Util.impossible(e);
    }
    catch (IOException e) {
      Util.impossible(e);
    }

    return 0;
  }

  /**
   * Build a message for the given status and ask the licensed code for
   * the license key, which is stored in licenseKey unless cancelled.
   * @param linfo the current license
   * @param ivystatus the success/failure status of the request
   * @param ivyreason the reason passed on to the licensed code
   */
  protected void reportStatus(LicenseInfo linfo, int ivystatus, int ivyreason)
  {
    String msg = null;

    switch (ivystatus) {
    case STATUS_UNKNOWN:
    case STATUS_EVAL:
      msg = strings[43];
      break;

    case STATUS_REGISTERED:
      msg = strings[45];
      break;

    case STATUS_EXPIRED:
      msg = strings[51];
      break;

    case TYPE_EXPIRED:
      msg = strings[50];
      break;

    case TYPE_ERROR:
      // The message prefix depends on the type of license
      String errStr;
      if (linfo.getLicenseType() == 2)
        errStr = strings[46];
      else
        errStr = strings[47];

      String exceptionMsg = getTypeDescription(linfo.validate(licenseConfig));

      msg = errStr + exceptionMsg;

      msg += strings[49];

      break;
    }

    String key = licenseConfig.buildLicenseText(this, linfo, ivystatus, ivyreason, msg, licenseKey);

    if (cancelled)
      return;

    licenseKey = key;

    if (log.isDebugEnabled())
      log.debug(strings[48] + linfo + strings[52]
          + msg + strings[44]
          + licenseKey);

  }

  /**
   * Convert a date string into a date object. Needed to
   * extract the expiration date or code base date from the string returned from
   * the license server.
   * @param s_date the string to be parsed
   * @return the parsed date
   */
  public static Date parseDate(String s_date)
  {
    // An empty or special date string is replaced by a default date
    if (s_date.equals("") || s_date.startsWith(strings[23]))
      s_date = strings[22];
    DateFormat df = new SimpleDateFormat(strings[21]);
    Date date = null;
    try {
      date = df.parse(s_date);
    }
    catch (ParseException e) {
      Util.impossible(strings[20] + s_date);
    }
    return date;
  }

  /**
   * Return a string that describes the license exception, given a valid
   * exception type.
   */
  public static String describeLicenseType(int type) {
    switch (type) {
    case TYPE_NONE:
      return strings[38];
    case TYPE_ERROR:
      return strings[34];
    case TYPE_EVAL:
      return strings[33];
    case TYPE_EXPIRED:
      return strings[39];
    case TYPE_INVALID:
      return strings[35];
    case TYPE_FULL:
      return strings[36];
    case TYPE_PURCHASE:
      return strings[37];
    default:
      Util.impossible(strings[40] + type);
    }

    return null;
  }
  
  /**
   * Return the status name given the type code.
   * @param status the status code.
   * @return the status name.
   */
  public static String getStatusName(int status)
  {
    switch (status) {
    case STATUS_UNKNOWN:
      return strings[2];
    case STATUS_EVAL:
      return strings[0];
    case STATUS_EXPIRED:
      return strings[4];
    case STATUS_REGISTERED:
      return strings[3];
    default:
      Util.impossible(strings[1] + status);
    }
    return null;
  }

  /**
   * Return the name for the failure code. Used in the reporting of error
   * codes
   * @param failCode the numeric failure code
   * @return the corresponding failure name
   */
  public static String getFailureName(int failCode)
  {
    switch (failCode) {
    case 0:
      return strings[12];
    case 1:
      return strings[9];
    case 2:
      return strings[11];
    case 3:
      return strings[14];
    case 4:
      return strings[8];
    case 5:
      return strings[13];
    case 6:
      return strings[7];
    case 7:
      return strings[15];
    }
    Util.impossible(strings[10]
        + failCode);
    return null;
  }
  
  /**
   * Return a string description of the license exception type. 
   * @param exceptionType the exception type.
   * @return the description.
   */
  public static String getTypeDescription(int exceptionType)
  {
    String msg = strings[25];
    switch (exceptionType) {
    case TYPE_EVAL:
      return strings[27];
    case TYPE_EXPIRED:
      return strings[26] + msg;
    case TYPE_FULL:
      return strings[30];
    case TYPE_ERROR:
      return strings[28] + msg;
    case TYPE_INVALID:
      return strings[24] + msg;
    case TYPE_NONE:
      return strings[31];
    case TYPE_PURCHASE:
      return strings[32];
    case 7:
      return strings[29];
    default:
      Util.impossible(strings[10]
          + exceptionType);
    }
    return null;
  }

  /**
   * Return the name of the given reason code. Used for reporting and
   * debugging.
   */
  public static String getReasonName(int reason)
  {
    String msg;
    switch (reason) {
    case 1:
      msg = strings[19];
      break;
    case 2:
      msg = strings[18];
      break;
    default:
      Util.impossible(strings[17] + reason);
      msg = null;
      break;
    }
    return msg;
  }
  
  private static String[] strings;
  
  private static char[] decodeString(String in) {
	  char[] ar = in.toCharArray();
	  if (ar.length == 1) {
		  ar[0] = (char) ((ar[0])^55);
	  }
	  return ar;
  }
  
  private static String decodeChars(char[] in) {
	  for (int i = 0, len = in.length; i < len; i ++) {
		  in [i] = (char) (in[i] ^
			         (i % 5 == 0 ? 123 :
				         (i % 5 == 1 ? 117 :
				           (i % 5 == 2 ? 14 :
				        		 (i % 5 == 3 ? 115 : 55 )))));
		  
	  }
	  return new String(in).intern();
  }
  
  static {
	  strings = new String[74];
	  strings[0] = decodeChars(decodeString(""));
	  strings[1] = decodeChars(decodeString(""));
	  strings[2] = decodeChars(decodeString(""));
	  strings[3] = decodeChars(decodeString(""));
	  strings[4] = decodeChars(decodeString(""));
	  strings[5] = decodeChars(decodeString(""));
	  strings[6] = decodeChars(decodeString(""));
	  strings[7] = decodeChars(decodeString(""));
	  strings[8] = decodeChars(decodeString(""));
	  strings[9] = decodeChars(decodeString(""));
	  strings[10] = decodeChars(decodeString(""));
	  strings[11] = decodeChars(decodeString(""));
	  strings[12] = decodeChars(decodeString(""));
	  strings[13] = decodeChars(decodeString(""));
	  strings[14] = decodeChars(decodeString(""));
	  strings[15] = decodeChars(decodeString(""));
	  strings[16] = decodeChars(decodeString(""));
	  strings[17] = decodeChars(decodeString(""));
	  strings[18] = decodeChars(decodeString(""));
	  strings[19] = decodeChars(decodeString(""));
	  strings[20] = decodeChars(decodeString(""));
	  strings[21] = decodeChars(decodeString(""));
	  strings[22] = decodeChars(decodeString(""));
	  strings[23] = decodeChars(decodeString(""));
	  strings[24] = decodeChars(decodeString(""));
	  strings[25] = decodeChars(decodeString(""));
	  strings[26] = decodeChars(decodeString(""));
	  strings[27] = decodeChars(decodeString(""));
	  strings[28] = decodeChars(decodeString(""));
	  strings[29] = decodeChars(decodeString(""));
	  strings[30] = decodeChars(decodeString(""));
	  strings[31] = decodeChars(decodeString(""));
	  strings[32] = decodeChars(decodeString(""));
	  strings[33] = decodeChars(decodeString(""));
	  strings[34] = decodeChars(decodeString(""));
	  strings[35] = decodeChars(decodeString(""));
	  strings[36] = decodeChars(decodeString(""));
	  strings[37] = decodeChars(decodeString(""));
	  strings[38] = decodeChars(decodeString(""));
	  strings[39] = decodeChars(decodeString(""));
	  strings[40] = decodeChars(decodeString(""));
	  strings[41] = decodeChars(decodeString(""));
	  strings[42] = decodeChars(decodeString(""));
	  strings[43] = decodeChars(decodeString(""));
	  strings[44] = decodeChars(decodeString(""));
	  strings[45] = decodeChars(decodeString(""));
	  strings[46] = decodeChars(decodeString(""));
	  strings[47] = decodeChars(decodeString(""));
	  strings[48] = decodeChars(decodeString(""));
	  strings[49] = decodeChars(decodeString(""));
	  strings[50] = decodeChars(decodeString(""));
	  strings[51] = decodeChars(decodeString(""));
	  strings[52] = decodeChars(decodeString(""));
	  strings[53] = decodeChars(decodeString(""));
	  strings[54] = decodeChars(decodeString(""));
	  strings[55] = decodeChars(decodeString(""));
	  strings[56] = decodeChars(decodeString(""));
	  strings[57] = decodeChars(decodeString(""));
	  strings[58] = decodeChars(decodeString(""));
	  strings[59] = decodeChars(decodeString(""));
	  strings[60] = decodeChars(decodeString(""));
	  strings[61] = decodeChars(decodeString(""));
	  strings[62] = decodeChars(decodeString(""));
	  strings[63] = decodeChars(decodeString(""));
	  strings[64] = decodeChars(decodeString(""));
	  strings[65] = decodeChars(decodeString(""));
	  strings[66] = decodeChars(decodeString(""));
	  strings[67] = decodeChars(decodeString(""));
	  strings[68] = decodeChars(decodeString(""));
	  strings[69] = decodeChars(decodeString(""));
	  strings[70] = decodeChars(decodeString(""));
	  strings[71] = decodeChars(decodeString(""));
	  strings[72] = decodeChars(decodeString(""));
	  strings[73] = decodeChars(decodeString(""));		  
  }

}
