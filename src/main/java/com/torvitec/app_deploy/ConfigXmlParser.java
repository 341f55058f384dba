package com.torvitec.app_deploy;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Takes care of reading the start url from config.xml
 *
 */
class ConfigXmlParser {

  public Uri defaultUrl;

  private Context context; // Needed to get resources

  public ConfigXmlParser(Context context) {
    this.context = context;
  }

  /**
   * Read the "content" tag and extract its "src" attribute
   *
   * @return {@code Uri} representing the original start url (as defined in config.xml)
   */
  public Uri readSrcUrl() {
    Resources resources = context.getResources();
    // Looked up by name in the running app's package. If no config.xml exists, the id is 0.
    int configXmlId = resources.getIdentifier("config", "xml", context.getPackageName());
    XmlResourceParser xmlParser = resources.getXml(configXmlId);

    // Starts at START_DOCUMENT, so a failed getEventType still enters the loop.
    int eventType = XmlPullParser.START_DOCUMENT;
    try {
      eventType = xmlParser.getEventType();
    } catch (XmlPullParserException e) {
      e.printStackTrace();
    }

    String tag;
    while (eventType != XmlPullParser.END_DOCUMENT) {

      tag = xmlParser.getName();
      switch (eventType) {
        case XmlPullParser.START_TAG:
          // Only the first content tag counts. Its src is stored in defaultUrl and returned at
          // once.
          if (tag.equals("content")) {
            String originalSrc = xmlParser.getAttributeValue(null, "src");
            this.log("[AppDeploy.ConfigXmlParser]", "Original src: " + originalSrc);

            this.defaultUrl = Uri.parse(originalSrc);
            this.log("[AppDeploy.ConfigXmlParser]", "Query string: " + this.defaultUrl.getQuery());
            xmlParser.close();
            return this.defaultUrl;
          }

          break;
      }
      try {
        eventType = xmlParser.next();
      } catch (XmlPullParserException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Returns null when no content tag is found, and the defaultUrl field stays unset.
    xmlParser.close();
    return null;
  }

  /**
   * Just {@link android.util.Log}.i
   *
   * @param tag
   * @param message
   */
  private void log(String tag, String message) {
    Log.i(tag, message);
  }

}
