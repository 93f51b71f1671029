/*
 * Resolves message text by id through a fixed chain of resource bundles, trying each in turn and
 * falling through on any Throwable until one lookup succeeds. The static setters and public fields
 * configure that chain, and every call reads them fresh, so they should be set before the first
 * lookup. The get overloads differ only in locale handling and in what they return when every step
 * fails. log uses its own locale and skips the two configurable base names.
 */
package i18n;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class LocalizedMessages {

  /**
   * Optional bundle base names tried before the fixed ones; a null value skips that step.
   */
  private static String parentBundle, styleBundle;

  /**
   * Receives the placeholder text when get(id), get(id, locale) or log finds nothing in any
   * bundle; if null, nothing is notified.
   */
  static private NoMessageListener noMessageListener;

  /**
   * Read only by log; it holds the JVM default locale captured at class load, so later changes to
   * the default do not reach it unless the field is reassigned.
   */
  static public Locale logLocale = Locale.getDefault();
  /**
   * Passed to FileControl for the MESSAGE lookups and, in the locale overloads, for parentBundle
   * as well.
   */
  static public File message;
  /**
   * Passed to FileControl for every STYLE_MESSAGE lookup and, in the locale overloads, for
   * styleBundle.
   */
  static public File styleMessage;

  final static private String STYLE_MESSAGE = "i18n.style.messages",
          MESSAGE = ".messages", JAR_MESSAGE = "i18n.messages";

  public static void setParentBundle( String parentBundle ){
      LocalizedMessages.parentBundle = parentBundle;
  }

  public static void setNoMessageListener( NoMessageListener noMessageListener ){
      LocalizedMessages.noMessageListener = noMessageListener;
  }

  /**
   * The order is styleBundle, parentBundle, STYLE_MESSAGE with styleMessage, MESSAGE with message,
   * and finally JAR_MESSAGE from the classpath. A missing bundle or a missing key both throw,
   * which moves the lookup to the next step. If all five fail, it returns a placeholder instead of
   * throwing; for id "title" that is "message, id=title".
   */
  public static String get( String id ){
    if( null != styleBundle )try{
      return ResourceBundle.getBundle( styleBundle ).getString( id );
    } catch( Throwable th ){}
    if( null != parentBundle ) try{
      return ResourceBundle.getBundle( parentBundle ).getString( id );
    } catch( Throwable th ){}
    try{
      return ResourceBundle.getBundle( STYLE_MESSAGE,
              new FileControl( styleMessage ) ).getString( id );
    } catch( Throwable th ){
      try{
          return ResourceBundle.getBundle( MESSAGE,
                  new FileControl( message ) ).getString( id );
      } catch( Throwable th_1 ){
        try{
          return ResourceBundle.getBundle( JAR_MESSAGE ).getString( id );
        } catch( Throwable th_2 ){
          if( null != noMessageListener ) noMessageListener.noMessage( "message, id=" + id );
          return "message, id=" + id;
        }
      }
    }
  }

  /**
   * Follows the same chain as get(id). A null locale switches each lookup to the form without a
   * locale, which uses the default locale. Unlike get(id), the styleBundle and parentBundle
   * lookups here also pass a FileControl.
   */
  public static String get( String id, Locale locale ){
    if( null != styleBundle )try{
      return locale != null ? ResourceBundle.getBundle( styleBundle, locale,
              new FileControl( styleMessage ) ).getString( id )
              : ResourceBundle.getBundle( styleBundle,
                      new FileControl( styleMessage ) ).getString( id );
    } catch( Throwable th_2 ){}
    if( null != parentBundle ) try{
      return locale != null ? ResourceBundle.getBundle( parentBundle, locale,
              new FileControl( message ) ).getString( id )
              : ResourceBundle.getBundle( parentBundle,
                      new FileControl( message ) ).getString( id );
    } catch( Throwable th_2 ){}
    try{
      return locale != null ? ResourceBundle.getBundle( STYLE_MESSAGE, locale,
              new FileControl( styleMessage ) ).getString( id )
              : ResourceBundle.getBundle( STYLE_MESSAGE,
                      new FileControl( styleMessage ) ).getString( id );
    } catch( Throwable th ){
      try{
        return locale != null ? ResourceBundle.getBundle( MESSAGE, locale,
                new FileControl( message ) ).getString( id )
                : ResourceBundle.getBundle( MESSAGE,
                        new FileControl( message ) ).getString( id );
      } catch( Throwable th_1 ){
        try{
          return locale != null ? ResourceBundle.getBundle( JAR_MESSAGE, locale ).getString( id )
                  : ResourceBundle.getBundle( JAR_MESSAGE ).getString( id );
        } catch( Throwable th_2 ){
          if( null != noMessageListener ) noMessageListener.noMessage( "message, id=" + id );
          return "message, id=" + id;
        }
      }
    }
  }

  /**
   * Follows the same chain as get(id, locale), but when every step fails it returns defaultValue
   * as given and does not notify the listener.
   */
  public static String get( String id, Locale locale, String defaultValue ){
    if( null != styleBundle )try{
      return locale != null ? ResourceBundle.getBundle( styleBundle, locale,
              new FileControl( styleMessage ) ).getString( id )
              : ResourceBundle.getBundle( styleBundle,
                      new FileControl( styleMessage ) ).getString( id );
    } catch( Throwable th_2 ){}
    if( null != parentBundle ) try{
      return locale != null ? ResourceBundle.getBundle( parentBundle, locale,
              new FileControl( message ) ).getString( id )
              : ResourceBundle.getBundle( parentBundle,
                      new FileControl( message ) ).getString( id );
    } catch( Throwable th_2 ){}
    try{
      return locale != null ? ResourceBundle.getBundle( STYLE_MESSAGE, locale,
              new FileControl( styleMessage ) ).getString( id )
              : ResourceBundle.getBundle( STYLE_MESSAGE,
                      new FileControl( styleMessage ) ).getString( id );
    } catch( Throwable th ){
      try{
        return locale != null ? ResourceBundle.getBundle( MESSAGE, locale,
                new FileControl( message ) ).getString( id )
                : ResourceBundle.getBundle( MESSAGE,
                        new FileControl( message ) ).getString( id );
      } catch( Throwable th_1 ){
        try{
          return locale != null ? ResourceBundle.getBundle( JAR_MESSAGE, locale ).getString( id )
                  : ResourceBundle.getBundle( JAR_MESSAGE ).getString( id );
        } catch( Throwable th_2 ){
          return defaultValue;
        }
      }
    }
  }

  /**
   * Skips styleBundle and parentBundle and always uses logLocale, so log text can be in a
   * different language from get output. The fallback placeholder and listener call are the same as
   * in get(id).
   */
  public static String log( String id ){
    try{
      return ResourceBundle.getBundle( STYLE_MESSAGE, logLocale,
              new FileControl( styleMessage ) ).getString( id );
    } catch( Throwable th ){
      try{
        return ResourceBundle.getBundle( MESSAGE, logLocale,
                new FileControl( message ) ).getString( id );
      } catch( Throwable th_1 ){
        try{
          return ResourceBundle.getBundle( JAR_MESSAGE, logLocale ).getString( id );
        } catch( Throwable th_2 ){
          if( null != noMessageListener ) noMessageListener.noMessage( "message, id=" + id );
          return "message, id=" + id;
        }
      }
    }
  }
}
