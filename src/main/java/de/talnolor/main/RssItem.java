package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.Texts;

/**
 * RssItem
 */
public final class RssItem
{
    private AppContext context;
    private String title = "";
    private String link = "";
    private String description = "";
    private String guid = "";
    private long pubTime = 0;
    private RssChannel channel;
    private CachedImage page = null;
    private byte[] iconData = null;

    protected String enclosureUrl = "";

    private String category = "";

    /**
     * constructor
     *
     * @param context
     * @param channel
     */
    public RssItem(AppContext context, RssChannel channel)
    {
        this.context = context;
        this.channel = channel;
    }

    /**
     * isBlank - Lässt dieses Item auf alle zur Anzeige relevanten Werte hin untersuchen
     *
     * @return Rückgabewert: Wenn alle relevanten Daten des Items leer sind, dann true, sonst false.
     */
    public boolean isBlank()
    {
        // An item is blank only if all four are empty and pubTime is below 0. A parsed item with
        // no pubDate keeps a pubTime of 0 and is therefore not blank.
        return (getTitle() == null || getTitle().length() == 0) && (getDescription() == null || getDescription().length() == 0) && (guid == null || guid.length() == 0) && getPubTime() < 0;
    }

    /**
     * getChannel
     *
     * @return
     */
    public RssChannel getChannel()
    {
        return channel;
    }

    /**
     * getTitle
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * setTitle
     *
     * @param value
     */
    public void setTitle(String value)
    {
        title = value;
    }

    /**
     * getLink
     */
    public String getLink()
    {
        return link;
    }

    /**
     * setLink
     *
     * @param value
     */
    public void setLink(String value)
    {
        link = value;
    }

    /**
     * getDescription
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * setDescription
     *
     * @param value
     */
    public void setDescription(String value)
    {
        description = value;
    }

    /**
     * getGuid; without a guid, one is derived from the hash of title and description.
     *
     * @return The guid value
     */
    public String getGuid()
    {
        // The derived guid is cached in the field, so later title or description changes keep the
        // first value. For example, title "A" and description "" give "" + "A".hashCode(), which
        // is "65".
        if (guid == null || guid.length() == 0)
        {
            StringBuffer sb = new StringBuffer();
            if (getTitle() != null)
                sb.append(getTitle());
            if (getDescription() != null)
                sb.append(getDescription());
            guid = "" + sb.toString().hashCode();
        }
        return guid;
    }

    /**
     * setGuid
     *
     * @param value The new guid value
     */
    public void setGuid(String value)
    {
        guid = value;
    }

    /**
     * getPubTime
     *
     * @return The pubTime value
     */
    public long getPubTime()
    {
        return pubTime;
    }

    /**
     * setPubDate; an unparsable date gives a pubTime of -1.
     *
     * @param value The publication date text
     */
    public void setPubDate(String value)
    {
        TalnolorDateTime pub_date = TalnolorDateTime.parseAscTime(value);
        // A pubTime of -1 makes refresh reject the feed.
        if (pub_date == null)
            pubTime = -1;
        else
            pubTime = pub_date.getMillis();
    }

    /**
     * setPubTime
     *
     * @param value The new pubTime value
     */
    public void setPubTime(long value)
    {
        pubTime = value;
    }

    /**
     * setCategory
     *
     * @param value The new category value
     */
    public void setCategory(String value)
    {
        category = value;
    }

    /**
     * getCategory
     *
     * @return The category value
     */
    public String getCategory()
    {
        return category;
    }

    /**
     * toListEntry
     *
     * @return
     */
    public ListItem toListEntry()
    {
        StringBuffer sbuf = new StringBuffer();

        if (!getChannel().isSeen(this))
        {
            sbuf.append("* ");
        }

        sbuf.append(getTitle());

        StringBuffer sbuf2 = new StringBuffer();

        // A pubTime of 0 or below shows no time text.
        if (getPubTime() > 0)
        {
            TalnolorDateTime dt = new TalnolorDateTime();
            dt.setMillis(getPubTime());
            sbuf2.append(Texts.formatRelativeTime(context, dt, true));
        }

        CachedImage tmp_ic = new CachedImage(context, "haf_rt", getCategory());
        CachedImage tmp_icc = (tmp_ic.isBroken()) ? null : tmp_ic;

        return new ListItem(context, tmp_icc, sbuf.toString(), sbuf2.toString());
    }

    /**
     * getPage
     */
    public CachedImage getPage()
    {
        return page;
    }

    /**
     * setIconData
     *
     * @param data
     */
    public void setIconData(byte[] data)
    {
        iconData = data;
        // Called with null, this builds an image from null data. load and RssChannel.refresh only
        // pass non-empty or fetched data.
        page = new CachedImage(context, iconData);
        if (page.isBroken())
        {
            page = null;
        }
    }

    /**
     * getIconData
     */
    protected byte[] getIconData()
    {
        return iconData;
    }
}
