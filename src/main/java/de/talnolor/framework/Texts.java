/*
 * Holds the app's texts in one static table and formats clock times, dates and relative times with
 * them. loadTexts fills the table from bytes saved under "loc" in the "i18n" record store, or else
 * from a raw resource chosen by device language. saveTexts stores new bytes and reloads. getText
 * falls back to the key, so lookups work before any load. Clock times are ints of the form
 * hours*100+minutes.
 */
package de.talnolor.framework;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TalnolorUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;

public final class Texts
{
    /**
     * Null until the first successful load; each load replaces the whole table.
     */
    private static Hashtable       texts          = null;

    /**
     * Language codes compared with CNF_LANG_KEY2 by updateRightToLeft.
     */
    private static final String [] RTL_LANGS      = new String []
    {
            "iw", "he"
    };

    private static boolean rightToLeft = false;

    public static boolean loadTexts(AppContext ctx)
    {
        Hashtable loc = null;
        try
        {
            // Any failure reading or parsing the stored table is ignored and treated as no stored
            // table.
            loc = TalnolorUtils.parseProperties(RecordStoreCache
                    .getInstance(ctx, "i18n").getBytes("loc"));
        }
        catch (Exception ex)
        {
        }

        if (loc == null)
        {

            String resName = "haf_texte";

            String lang = ctx.getContext().getResources()
                    .getConfiguration().locale.getLanguage();
            // Maps "he" to "iw" before it is compared with the configured languages.
            if (lang.equals("he"))
            {
                lang = "iw";
            }


            final String[] languages = TalnolorUtils.split(ctx.getController().getConfig("LANGS"), ",");

            // Use the device language if it is supported, otherwise the first configured one
            for (int i = 0; i < languages.length; i ++)
            {
                // Example with LANGS "de,en": device "en" matches at i=1, giving haf_texte_en;
                // device "fr" matches nothing, so at the last index haf_texte_de is used. If the
                // split yields no entries, the name stays haf_texte.
                if (lang != null && languages[i] != null && lang.equalsIgnoreCase(languages[i]))
                {
                    resName +=
                            "_" + lang;
                    break;
                }
                else
                {
                    if( i >= languages.length-1)
                    {
                        resName +=
                                "_" + languages[0];
                    }
                }
            }

            // A missing resource leaves the current table in place and returns false.
            loc = loadTextTable(ctx, resName);

            if (loc == null)
            {
                return false;
            }
        }
        
        texts = loc;
        updateRightToLeft();
        return true;
    }

    public static Hashtable loadTextTable(AppContext ctx, String resName)
    {

        byte [] bytes = readResourceBytes(ctx,
                "/" + resName + ".properties");
        // The name gets "/" and ".properties" added; readResourceBytes strips both again to find
        // the raw resource.
        return
                (null == bytes) ? null :
                    TalnolorUtils.parseProperties(bytes);
    }

    public static String loadTextTableAsString (AppContext ctx, String resName) {
        byte [] bytes = readResourceBytes(ctx,
                "/" + resName + ".properties");
        return
                (null == bytes) ? null :
                    TalnolorUtils.bytesToString(bytes);
    }

    // Falls back to the key itself if no text is known for it
    public static String getText(String msgId)
    {
        return texts!= null && texts.containsKey(msgId) ?
                (String) texts.get(msgId) : msgId;
    }

    public static String getText (String msgId, String param)
    {
        return getFormattedText (msgId, new String[]
        {
            param
        });
    }

    public static String getText (String msgId, String param1, String param2)
    {
        return getFormattedText (msgId, new String[]
        {
                param1, param2
        });
    }

    /**
     * Each %s is filled in order by the next param: "From %s to %s" with {"A","B"} gives "From A
     * to B". Params left over once no %s remains are ignored, extra %s stay as they are, and a
     * null param is written as "null".
     */
    public static String getFormattedText(String msgId, String[] params)
    {
        String res = getText(msgId);

        if (res == null || params == null)
        {
            return res;
        }
        
        for (int i = 0; i < params.length; i++)
        {
            int index =
                    res.indexOf("%s");
            if (index < 0) break;
            res =
                    res.substring(0, index) + params[i] + res.substring(index + 2);
        }
        return res;
    }

    public static String formatClockShort(int time)
    {
        return formatClock(time, false);
    }

    /**
     * Example for 930: "09", separator, "30". For 2530 without iso the hour wraps: 25 % 24 = 1
     * gives "01"; with iso it gives "25", unwrapped and unpadded. Negative times give "".
     */
    public static String formatClock(int time, boolean iso8601format)
    {
        String res;
        
        if (time < 0)
        {
            res = "";
        }
        else
        {
            StringBuffer sb = new StringBuffer();

            if (iso8601format)
            {
                sb.append(time/100);
            }
            else
            {
                sb.append((time/100) % 24);

                if ((time/100) % 24 < 10)
                    sb.insert(0,'0');
            }

            // The separator comes from the text table, so it follows the loaded language.
            sb.append(getText("INT_ZEITSEP"));
            // Minutes are always two digits: 905 gives "05".
            if (time % 100 < 10)
                sb.append('0');
            sb.append(time%100);

            res =
                    sb.toString();
        }
        return res;
    }

    public static String formatClockOf(TalnolorDateTime time)
    {
        // For 14:05 this passes 14*100+5 = 1405.
        return formatClockShort(time.getField(Calendar.HOUR_OF_DAY) * 100 + time.getField(Calendar.MINUTE));
    }

    public static String formatDate(AppContext ctx, TalnolorDateTime date, boolean forceMonthName)
    {
        StringBuffer sb = new StringBuffer();

        // Reformatted dates run weekday, year, month, day, zero-padded and joined by INT_DATSEP;
        // the other form is weekday, day, month and year. The weekday key is INT_WE followed by
        // weekday % 7.
        if (ctx.getController().reformatDates())
        {
            sb.append(getText("INT_WE" + ((date.getWeekday() % 7))));
            sb.append(" ");
            sb.append( date.getField(Calendar.YEAR) );
            sb.append( getText("INT_DATSEP") );
            if( date.getField(Calendar.MONTH) + 1 < 10 )
                sb.append( '0' );
            sb.append( date.getField(Calendar.MONTH) + 1 );
            sb.append( getText("INT_DATSEP") );
            if (date.getField(Calendar.DAY_OF_MONTH) < 10)
                sb.append('0');
            sb.append(date.getField(Calendar.DAY_OF_MONTH));
        }
        else
        {
            sb.append(getText("INT_WE" + (date.getWeekday() % 7)));

            // A left-to-right mark keeps the following digits in order after a right-to-left weekday name
            if (Character.getDirectionality(sb.toString().charAt(sb.toString().length()-1)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT)
            {
                sb.append(" ");
                sb.append( (char) 0x200E);
            }
            else
            {
                sb.append( " " );
            }

            if( date.getField(Calendar.DAY_OF_MONTH) < 10) sb.append( '0' );
            sb.append( date.getField(Calendar.DAY_OF_MONTH) );
            sb.append( getText("INT_DATSEP") );
            // With forceMonthName, the month is the MONTHn text (n 1 to 12) between spaces,
            // replacing the padded number and its trailing separator.
            if( forceMonthName )
            {
                sb.append( ' ' );
                sb.append(getText("MONTH" + (date.getField(Calendar.MONTH) + 1)));
                sb.append( ' ' );
            }
            else
            {
                if (date.getField(Calendar.MONTH) + 1 < 10)
                    sb.append('0');
                sb.append(date.getField(Calendar.MONTH) + 1);
                sb.append(getText("INT_DATSEP"));
            }
            sb.append( date.getField(Calendar.YEAR) );
        }

        return sb.toString();
    }
    
    public static String formatDate(AppContext ctx, TalnolorDateTime date)
    {
        return formatDate(ctx, date, false);
    }
    
    public static void saveTexts(AppContext ctx, byte[] data)
    {
        // Stored bytes win on every later load, since loadTexts reads the store before the
        // resources.
        RecordStoreCache.getInstance(ctx, "i18n").put("loc", data);
        
        loadTexts(ctx); 
    }
    
    public static byte[] readResourceBytes(AppContext ctx, String filename)
    {
        byte [] res =
                null;
        InputStream in =
                null;

        try
        {
            in =
                    ctx.getClass().getResourceAsStream(filename);
            
            // The file is read from the raw resources under its base name
            String newFileName = filename;
            // "/haf_texte_en.properties" becomes the raw resource name haf_texte_en; an extension
            // is cut only after a non-leading dot.
            if( filename.startsWith("/") ) {
                newFileName = filename.substring(1);
            }
            int ind = newFileName.lastIndexOf(".");
            if (ind > 0) {
                newFileName = newFileName.substring(0, ind);
            }
            
            Context c = ctx.getContext().getApplicationContext();
            String packageName = c.getPackageName();
            Resources resources = c.getResources();
            int resId = resources.getIdentifier(newFileName, "raw", packageName);
            // getIdentifier gives 0 when no such raw resource exists, and the result is then null;
            // the finally block still runs.
            if (resId != 0) {
                in =
                        resources.openRawResource(resId);
            }
            else {
                return res;
            }
            
            if (in == null)
            {
	            return res;
	        }
            else
            {
	            ByteArrayOutputStream bos = new ByteArrayOutputStream();
	            byte [] buf =
	                    new byte [65535];
	            int n;
	
	            // Copies in chunks of up to 65535 bytes until the end of the stream.
	            while( (n=in.read(buf))!=-1 )
	            {
	                bos.write(buf,0,n);
	            }
	
	            res=
	                    bos.toByteArray();
	            bos.close();
	        }
        }
        
        catch (Exception ex)
        {
	        // Any read failure is logged and yields null.
	        Log.i("WIDGET LOG", "exception:" + ex.getMessage());
	        ex.printStackTrace();
	        res=
	                null;
	    }
        finally
        {
	        // Errors on close, including a null stream, are ignored.
	        try{ in.close(); }
	        catch (Exception e2){}
        }
        
        return
                res;
    }

    private static void updateRightToLeft()
    {
        // Reset first, so loading a left-to-right table clears an earlier right-to-left flag.
        rightToLeft = false;
        if (null != texts && texts.containsKey("CNF_LANG_KEY2"))
        {
            for (int i = 0;
                    i < RTL_LANGS.length; i++ )
            {
                if (!rightToLeft)
                {
                    // Once a match is found, the remaining codes are not compared.
                    rightToLeft =
                            texts.get("CNF_LANG_KEY2").equals(RTL_LANGS[i]);
                }
            }
        }
    }

    public static boolean isRightToLeft()
    {
        return rightToLeft;
    }
    
    public static String formatRelativeTime(AppContext ctx, TalnolorDateTime actTime)
    {
        return formatRelativeTime(ctx, actTime, false);
    }

    /**
     * Up to 55 minutes ahead, minutes are rounded up: 61 s gives (61000+59999)/60000 = 2. From 55
     * minutes to 4 hours ahead, hours are rounded to the nearest: 90 minutes gives
     * (5400000+1800000)/3600000 = 2. Up to one hour in the past gives TIM_NOW; all else gives a
     * day label plus clock time. hideMinutes turns both future cases into TIM_NOW.
     */
    public static String formatRelativeTime(AppContext ctx, TalnolorDateTime actTime, boolean hideMinutes)
    {
        TalnolorDateTime now =
            new TalnolorDateTime();
        long nowMillis =
            now.getMillis();
        String bufstr =
            new String();

        if( nowMillis <= actTime.getMillis() && actTime.getMillis() < nowMillis + 3300000l )
        {
            long minutesLeft =
                ( (actTime.getMillis() - nowMillis + 59999l) / 60000l );
            bufstr = minutesLeft == 1 ? getText("TIM_IN_CA") +
                    " " + minutesLeft + " " + getText("TIM_1MIN") : getText("TIM_IN_CA") +
                    " " + minutesLeft + " " + getText("TIM_MIN");
            if( hideMinutes ) bufstr = getText("TIM_NOW");
        }
        else if( nowMillis + 3300000l <= actTime.getMillis() &&
                 actTime.getMillis() < nowMillis + 14400000l )
        {
            long hoursLeft =
                ( (actTime.getMillis() - nowMillis + 1800000l) / 3600000l );
            bufstr =
                getText("TIM_IN_CA") + " " + hoursLeft;
            bufstr = hoursLeft == 1 ?
                bufstr + " " + getText("TIM_1STD") : bufstr + " " + getText("TIM_STD");
            if( hideMinutes ) bufstr = getText("TIM_NOW");
        }
        else if( nowMillis >= actTime.getMillis() && nowMillis < actTime.getMillis() + 3600000l )
        {
            bufstr = getText("TIM_NOW");
        }
        else
        {
            // Only hour and minute are reset, so now_d is today at 00:00 with the current seconds
            // kept.
            now.setField( Calendar.HOUR_OF_DAY, 0 );
            now.setField( Calendar.MINUTE, 0 );
            long now_d =
                now.getMillis();

            // Today, yesterday and tomorrow are each 24-hour windows from now_d; anything outside
            // gets the full date.
            if( now_d <= actTime.getMillis() && actTime.getMillis() < now_d + 86400000l )
            {
                bufstr += getText("CAL_HEUTE");
            }

            else if( now_d - 86400000l <= actTime.getMillis() && actTime.getMillis() < now_d )
            {
                bufstr += getText("CAL_GESTERN");
            }

            else if( now_d + 86400000l <= actTime.getMillis() &&
                     actTime.getMillis() < now_d + 86400000l + 86400000l )
            {
                bufstr += getText("CAL_MORGEN");
            }
            else
            {
                bufstr +=
                    formatDate(ctx, actTime);
            }

            bufstr += " ";
            bufstr +=
                formatClockOf(actTime);

        }
        return
            bufstr;
    }

    /**
     * Uses the same day windows as the last branch of formatRelativeTime, without the clock time.
     */
    public static String formatDayName(AppContext ctx, TalnolorDateTime actTime)
    {
        TalnolorDateTime now =
            new TalnolorDateTime();
        String bufstr =
            new String();
        
        now.setField( Calendar.HOUR_OF_DAY, 0 );
        now.setField( Calendar.MINUTE, 0 );
        long now_d =
            now.getMillis();

        if( now_d <= actTime.getMillis() && actTime.getMillis() < now_d + 86400000l )
        {
            bufstr += getText("CAL_HEUTE");
        }

        else if( now_d - 86400000l <= actTime.getMillis() && actTime.getMillis() < now_d )
        {
            bufstr += getText("CAL_GESTERN");
        }

        else if( now_d + 86400000l <= actTime.getMillis() && actTime.getMillis() < now_d + 86400000l + 86400000l )
        {
            bufstr += getText("CAL_MORGEN");
        }
        else
        {
            bufstr +=
                formatDate(ctx, actTime);
        }

        return
            bufstr;
    }
}
