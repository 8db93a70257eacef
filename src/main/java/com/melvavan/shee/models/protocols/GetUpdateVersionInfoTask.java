/*
 * Fetches the update XML from the app server as a file, parses it into an UpdateVersionInfo and
 * hands that to the handler; any parse problem is treated as a failure. Version holds a three-part
 * dotted number and compares it part by part. UpdateVersionInfo uses that comparison to find the
 * newest listed version and to check whether any newer one is marked forced.
 */
package com.melvavan.shee.models.protocols;

import com.melvavan.shee.SheeApplication;
import com.melvavan.shee.utils.DLog;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetUpdateVersionInfoTask extends DownloadTask {

  public void execute(final ResponseHandler responseHandler) {
    super.responseHandler = responseHandler;

    Map<String, String> requestParams = new HashMap<String, String>();
    // Caching is off, so each check reads the current file from the server.
    httpGetWithUrl("http://" + SheeApplication.SERVER_NAME + "/update/android_version_update.xml", requestParams,
        false);
  }

  public static abstract class ResponseHandler implements DownloadTask.ResponseHandler {

    @Override
    public void onSuccess(File file) {
      // A null result means the XML lacked a required element or value, and it is routed to the
      // subclass's onFailure.
      UpdateVersionInfo info = parseUpdateVersionXML(file);
      if (info == null) {
        onFailure();
      } else {
        onSuccess(info);
      }
    }

    public abstract void onSuccess(UpdateVersionInfo info);

  }

  /**
   * Expects a root with url, file_size, upgrade_title and upgrade_desc elements plus any number of
   * version elements; getElementsByTagName matches at any depth and item(0) takes the first match.
   * A missing element makes item(0) return null and a bad file_size throws NumberFormatException;
   * either is caught, and the method returns null.
   */
  private static UpdateVersionInfo parseUpdateVersionXML(File xmlFile) {
    UpdateVersionInfo info = new UpdateVersionInfo();
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Entity references and DOCTYPE declarations in the downloaded document are not processed.
      factory.setExpandEntityReferences(false);
      try {
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException ignored) {
        // not every parser supports this feature
      }
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document xmlDoc = builder.parse(xmlFile);
      Element root = xmlDoc.getDocumentElement();

      info.url = root.getElementsByTagName("url").item(0).getTextContent();
      info.fileSize = Integer.valueOf(root.getElementsByTagName("file_size").item(0).getTextContent());

      NodeList versions = root.getElementsByTagName("version");
      for (int i = 0; i < versions.getLength(); ++i) {
        Element versionElement = (Element) versions.item(i);
        String number = versionElement.getAttribute("number");
        // Boolean.parseBoolean accepts only "true", ignoring case, so a missing forced attribute
        // (getAttribute returns "") means not forced.
        boolean forced = Boolean.parseBoolean(versionElement.getAttribute("forced"));
        info.versions.add(new Version(number, forced));
      }

      info.upgradeTitle = root.getElementsByTagName("upgrade_title").item(0).getTextContent();
      info.upgradeDesc = root.getElementsByTagName("upgrade_desc").item(0).getTextContent();
    } catch (Exception e) {
      StringWriter stringWriter = new StringWriter();
      e.printStackTrace(new PrintWriter(stringWriter));
      DLog.error(GetUpdateVersionInfoTask.class, stringWriter.toString());

      info = null;
    }
    return info;
  }

  public static class UpdateVersionInfo {
    public String url;
    public int fileSize;
    public List<Version> versions = new ArrayList<Version>();
    public String upgradeTitle;
    public String upgradeDesc;

    /**
     * True if some listed version is newer than currentVersion and flagged forced; for example,
     * with 1.2.0 forced and 1.3.0 not forced, current 1.1.5 gives true and current 1.2.0 gives
     * false.
     */
    public boolean isForced(Version currentVersion) {
      for (Version version : versions) {
         if (version.compareTo(currentVersion) > 0 && version.isForced) {
           return true;
         }
       }
      return false;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list; for equal versions the earlier entry is
     * kept, because only a strictly greater one replaces it.
     */
    public Version getLastVersion() {
      Version lastVersion = versions.get(0);
      for (Version version : versions) {
        if (lastVersion.compareTo(version) < 0) {
          lastVersion = version;
        }
      }
      return lastVersion;
    }
  }

  public static class Version {
    public final int version1;
    public final int version2;
    public final int version3;
    public final boolean isForced;

    /**
     * The single-argument form marks the version as forced.
     */
    public Version(String versionString) {
      this(versionString, true);
    }

    public Version(String versionString, boolean isForced) {
      // Needs at least three dot-separated integers, such as "2.10.1"; fewer parts throw
      // ArrayIndexOutOfBoundsException, extra parts are ignored, and non-numeric parts throw
      // NumberFormatException.
      String versions[] = versionString.split("\\.");
      version1 = Integer.parseInt(versions[0]);
      version2 = Integer.parseInt(versions[1]);
      version3 = Integer.parseInt(versions[2]);
      this.isForced = isForced;
    }

    /**
     * Compares major, then minor, then patch numerically, so 1.10.0 is newer than 1.9.3. isForced
     * plays no part, and only -1, 0 or 1 is returned.
     */
    public int compareTo(Version v) {
      if (version1 != v.version1) {
        return version1 > v.version1 ? 1 : -1;
      }
      if (version2 != v.version2) {
        return version2 > v.version2 ? 1 : -1;
      }
      if (version3 != v.version3) {
        return version3 > v.version3 ? 1 : -1;
      }
      return 0;
    }

    @Override
    public String toString() {
      return "" + version1 + "." + version2 + "." + version3;
    }
  }
}
