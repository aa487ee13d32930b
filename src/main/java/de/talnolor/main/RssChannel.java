/*
 * Holds one feed channel: its settings, the list of parsed items, a map from guid to the
 * publication time at which each item was marked seen, and an optional icon. refresh downloads the
 * feed and gives it to an XmlStreamParser that has this channel as its handler; onBegin, request
 * and onEnd rebuild the item list, carry item images over by guid and prune the seen map. save and
 * load write and read the whole state as record 1 of a record store named after the key.
 * listChannels and removeStaleChannels work across every store with that name prefix.
 */
package de.talnolor.main;

import de.talnolor.android.recordstore.RecordInsertException;
import de.talnolor.android.recordstore.RecordStore;
import de.talnolor.android.recordstore.RecordStoreException;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.Texts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * RSS channel; filled by the feed parser through the RequestHandler callbacks and persisted in a record store.
 */
public final class RssChannel implements RequestHandler
{
    /**
     * Channel title; a title tag outside any item or image replaces it during a parse, and refresh
     * throws if it is still empty afterwards.
     */
    private String objMsName = "";
    private AppContext objM_conn;
    /**
     * The store name is "rss_channels_" followed by this key, so two channels with the same key
     * share one store.
     */
    private String key = "";
    private String MsUrl = "";
    /**
     * Subscribed flag; while false, request creates no items, so a refresh leaves the item list
     * empty.
     */
    private boolean objMsState = true;
    /**
     * Locked flag; while it is set, setSubscribed does nothing and the channel stays subscribed.
     */
    private boolean objMsConstantState = false;
    /**
     * Channel-level description text; onBegin resets it at the start of each parse.
     */
    private String objDataString = "";
    /**
     * Written only by updateNewCount and read by toListEntry, so it is stale until that method
     * runs again.
     */
    private int objMsNewItemsCount = 0;
    /**
     * RssItem objects; onEnd orders them newest first.
     */
    private Vector objMsRssItemStructure = new Vector();
    /**
     * guid to Long publication time of the seen items; save persists it and onEnd drops guids that
     * are no longer in the feed.
     */
    private Hashtable objMsRssItemTimes = new Hashtable();
    /**
     * Sort key for listChannels, which orders channels ascending by this value.
     */
    private int objMsInsertionOrder = 1;
    private CachedImage objMsSmallIcon = null;
    private byte[] objMsSmallIconData = null;

    /**
     * "" outside any element, otherwise "item" or "image"; it decides whether request treats a tag
     * as a channel, item or image field.
     */
    private String currentTag = "";
    /**
     * Taken from a url tag inside an image element; refresh uses it as the icon source only when
     * iconUrl is empty.
     */
    private String imageUrl = "";
    protected String iconUrl = "";
    /**
     * guid to image bytes; onBegin fills it and refresh uses it and then drops it, so it is null
     * outside a refresh.
     */
    private Hashtable t_images = null;

    public RssChannel(AppContext conn, String name, String url, String key)
    {
        objM_conn = conn;
        setName(name);
        setUrl(url);
        setKey(key);
    }

    public void setName(String name)
    {
        objMsName = name;
    }

    public String getName()
    {
        return objMsName;
    }

    public void setUrl(String url)
    {
        MsUrl = url;
    }

    public String getUrl()
    {
        return MsUrl;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }

    public boolean isSubscribed()
    {
        return objMsState;
    }

    public void setSubscribed(boolean state)
    {
        // Calls made while locked are ignored.
        if (!isLocked()) objMsState = state;
    }

    public boolean isLocked()
    {
        return objMsConstantState;
    }

    public void setLocked(boolean state)
    {
        objMsConstantState = state;
        if (objMsConstantState)
        {
            // Locking forces the channel to subscribed; unlocking leaves the flag as it is.
            objMsState = true;
        }
    }

    public String getInfo()
    {
        return objDataString;
    }

    public void setInfo(String info)
    {
        objDataString = info;
    }

    public void setOrder(int objInsertionOrder)
    {
        this.objMsInsertionOrder = objInsertionOrder;
    }

    public int getOrder()
    {
        return objMsInsertionOrder;
    }

    public CachedImage getIcon()
    {
        return objMsSmallIcon;
    }

    /**
     * Stores the icon data and builds the icon from it; a broken icon is dropped.
     *
     * @param data
     */
    public void setIconData(byte[] data)
    {
        // The bytes are kept even when they give a broken image, so save still writes them.
        objMsSmallIconData = data;
        try
        {
            objMsSmallIcon = new CachedImage(objM_conn, objMsSmallIconData);
            // A broken or failing image leaves the channel with no icon, and toListEntry then
            // passes null as the icon.
            if (objMsSmallIcon != null && objMsSmallIcon.isBroken())
            {
                objMsSmallIcon = null;
            }
        }
        catch (Exception ex)
        {
            objMsSmallIcon = null;
        }
    }

    protected byte[] getIconData()
    {
        return objMsSmallIconData;
    }

    /**
     * Opens the channel's record store, creating the first record if the store is new.
     *
     * @return
     * @throws RecordStoreException
     */
    private RecordStore open() throws RecordStoreException
    {
        StringBuffer rsname = new StringBuffer();


        rsname.append("rss_channels");
        rsname.append('_');


        rsname.append(getKey());

        RecordStore rs = RecordStore.openStore(objM_conn, rsname.toString(), true);


        // A new store has no records yet; adding an empty one creates record id 1, which save's
        // setRecord(1, ...) and load's getRecord(1) both need.
        if (rs.getNextRecordId() == 1)
        {

            rs.addRecord(null, 0, 0);
        }
        return rs;
    }

    /**
     * Closes the given streams and the record store; deletes the store if del is set.
     */
    private void closeAll(ByteArrayInputStream bis, DataInputStream dis, ByteArrayOutputStream bos, DataOutputStream dos, RecordStore rs, boolean del)
    {
        String name = null;

        // Each close is guarded on its own, so one failure does not stop the later closes or the
        // deletion.
        if (dis != null)
        {
            try
            {
                dis.close();
            }
            catch (Exception e_close1)
            {
            }
        }

        if (bis != null)
        {
            try
            {
                bis.close();
            }
            catch (Exception e_close2)
            {
            }
        }

        if (dos != null)
        {
            try
            {
                dos.close();
            }
            catch (Exception e_close3)
            {
            }
        }

        if (bos != null)
        {
            try
            {
                bos.close();
            }
            catch (Exception e_close4)
            {
            }
        }

        // The name is read before closeStore, because deleting the store afterwards needs it.
        if (rs != null)
        {
            try
            {
                name = rs.getName();
            }
            catch (Exception e_close5)
            {
            }
        }

        if (rs != null)
        {
            try
            {
                rs.closeStore();
            }
            catch (Exception e_close6)
            {
            }
        }

        // The store is deleted only after it has been closed, and only if its name was read.
        if (name != null && del)
        {
            try
            {
                RecordStore.deleteStore(objM_conn, name);
            }
            catch (Exception e_close7)
            {
            }
        }
    }

    /**
     * Writes the channel to its record store. If the record does not fit and images were included, the store is
     * deleted and the channel is saved again without images. On any other failure the store is deleted.
     *
     * @param all include icon data
     * @throws RecordStoreException
     * @throws IOException
     */
    public void save(boolean all) throws RecordStoreException, IOException
    {
        RecordStore rs = null;
        DataOutputStream dos = null;
        ByteArrayOutputStream bos = null;


        // Set on failure so that the finally block deletes the store.
        boolean delete = false;

        try
        {
            rs = open();

            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);

            // This field order is the record format; load reads the same sequence, so any change
            // must be made in both.
            dos.writeUTF(getName());
            dos.writeUTF(getKey());
            dos.writeUTF(getUrl());
            dos.writeUTF(getInfo());
            dos.writeBoolean(isSubscribed());
            dos.writeBoolean(isLocked());

            // The seen map is written as a count followed by guid and time pairs.
            dos.writeInt(objMsRssItemTimes.size());

            byte[] ibuf;
            RssItem ritem;


            for (Enumeration en = objMsRssItemTimes.keys(); en.hasMoreElements();)
            {
                String guid = (String) en.nextElement();
                dos.writeUTF(guid);
                dos.writeLong(((Long) objMsRssItemTimes.get(guid)).longValue());
            }


            // The item count comes next, then six fields and an image block for each item.
            dos.writeInt(getItemCount());


            for (int i = 0; i < getItemCount(); i++)
            {
                ritem = getItem(i);

                if (ritem != null)
                {
                    dos.writeUTF(ritem.getTitle());
                    dos.writeUTF(ritem.getLink());
                    dos.writeUTF(ritem.getDescription());
                    dos.writeUTF(ritem.getGuid());
                    dos.writeLong(ritem.getPubTime());
                    dos.writeUTF(ritem.getCategory());

                    ibuf = ritem.getIconData();
                    // An image is written as its length and then its bytes, and only when all is
                    // set; otherwise only length 0 is written, which load reads as no image.
                    if (ibuf != null && all)
                    {
                        dos.writeInt(ibuf.length);
                        dos.write(ibuf, 0, ibuf.length);
                    }
                    else
                    {
                        dos.writeInt(0);
                    }
                }
            }

            // The channel's order and its icon block close the record.
            dos.writeInt(getOrder());

            ibuf = getIconData();
            if (ibuf != null && all)
            {
                dos.writeInt(ibuf.length);
                dos.write(ibuf, 0, ibuf.length);
            }
            else
            {
                dos.writeInt(0);
            }


            ibuf = bos.toByteArray();


            // The whole channel overwrites the one record that open guarantees.
            rs.setRecord(1, ibuf, 0, ibuf.length);
        }


        catch (RecordInsertException rie)
        {
            // The record did not fit: with images, the store is deleted and save(false) writes a
            // new store without them. If that attempt also fails, it takes the branch below,
            // deletes the store and rethrows. The finally block here still runs closeAll on the
            // objects already closed, and the errors that causes are swallowed.
            if (all)
            {
                closeAll(null, null, bos, dos, rs, true);
                save(false);
                return;
            }
            delete = true;
            throw rie;
        }
        catch (Exception e)
        {
            // Any other failure deletes the store, so the next open starts from an empty record.
            delete = true;
            throw e;
        }
        finally
        {
            closeAll(null, null, bos, dos, rs, delete);
        }
    }

    /**
     * Reads the channel from its record store; on failure the store is deleted.
     *
     * @param all also read url, info and locked state
     * @throws RecordStoreException
     * @throws IOException
     */
    public void load(boolean all) throws RecordStoreException, IOException
    {
        RecordStore rs = null;
        DataInputStream dis = null;
        ByteArrayInputStream bis = null;
        boolean delete = false;
        try
        {
            rs = open();
            // A store that was never saved holds only the empty record created by open, so reading
            // fails and the catch deletes that store.
            bis = new ByteArrayInputStream(rs.getRecord(1));
            dis = new DataInputStream(bis);


            setName(dis.readUTF());
            setKey(dis.readUTF());


            // When all is false, the stored url and info are still read and then dropped, which
            // keeps the stream aligned with the record format.
            if (all)
            {
                setUrl(dis.readUTF());
                setInfo(dis.readUTF());
            }
            else
            {
                dis.readUTF();
                dis.readUTF();
            }

            // This runs before setLocked, so if this object is already locked, the stored
            // subscribed value is ignored; with all set, a stored locked true then forces
            // subscribed anyway.
            setSubscribed(dis.readBoolean());
            if (all) setLocked(dis.readBoolean());
            else dis.readBoolean();

            byte[] ibuf;
            RssItem ritem;


            // Seen entries are added to the current map, which is not cleared first.
            int count = dis.readInt();


            String guid;
            for (int i = 0; i < count; i++)
            {
                guid = dis.readUTF();
                objMsRssItemTimes.put(guid, new Long(dis.readLong()));
            }

            // Unlike the seen map, the item list is replaced.
            objMsRssItemStructure.removeAllElements();


            count = dis.readInt();


            for (int i = 0; i < count; i++)
            {
                ritem = new RssItem(objM_conn, this);
                ritem.setTitle(dis.readUTF());
                ritem.setLink(dis.readUTF());
                ritem.setDescription(dis.readUTF());
                ritem.setGuid(dis.readUTF());
                ritem.setPubTime(dis.readLong());
                ritem.setCategory(dis.readUTF());


                // A length of 0 means no image, and the item or channel icon is then left unset.
                ibuf = new byte[dis.readInt()];
                dis.read(ibuf, 0, ibuf.length);
                if (ibuf.length > 0)
                {
                    ritem.setIconData(ibuf);
                }

                objMsRssItemStructure.addElement(ritem);
            }
            setOrder(dis.readInt());
            ibuf = new byte[dis.readInt()];
            dis.read(ibuf, 0, ibuf.length);
            if (ibuf.length > 0)
            {
                setIconData(ibuf);
            }
        }
        catch (Exception e)
        {
            delete = true;
            throw e;
        }
        finally
        {
            closeAll(bis, dis, null, null, rs, delete);
        }
    }

    /**
     * Loads all stored channels, sorted by their order.
     *
     * @param conn
     * @return
     */
    public static Vector listChannels(AppContext conn)
    {
        Vector ret = new Vector();
        String[] rss_tmp_ch;
        StringBuffer inner_temp_buffer = new StringBuffer();
        RssChannel ch_tmp;
        String single_ret;

        inner_temp_buffer.append("rss_channels");
        inner_temp_buffer.append('_');

        rss_tmp_ch = RecordStore.listStores(conn);

        // The part after the prefix is the key; a store named exactly "rss_channels_" is skipped.
        for (int i = 0; i < rss_tmp_ch.length; i++)
        {
            if (rss_tmp_ch[i].startsWith(inner_temp_buffer.toString()))
            {
                single_ret = rss_tmp_ch[i].substring(inner_temp_buffer.length());
                if (single_ret != null && single_ret.length() != 0)
                {
                    ch_tmp = new RssChannel(conn, "", "", "");
                    ch_tmp.setKey(single_ret);

                    try
                    {
                        // load(true) replaces the key with the stored one; a channel that fails to
                        // load is left out, and load has already deleted its store.
                        ch_tmp.load(true);
                    }
                    catch (Exception e)
                    {
                        continue;
                    }

                    // The new-item count is computed here because no refresh has run on this
                    // object.
                    ch_tmp.updateNewCount();

                    ret.addElement(ch_tmp);
                }
            }
        }

        Object obj1, obj2;

        // Exchange sort, ascending by order. Example with orders 3, 1, 2: i=0 swaps with j=1 to
        // give 1, 3, 2; then i=1 swaps with j=2 to give 1, 2, 3.
        for (int i = 0; i < ret.size(); i++)
        {
            for (int j = i + 1; j < ret.size(); j++)
            {
                obj1 = ret.elementAt(i);
                obj2 = ret.elementAt(j);

                if (((RssChannel) obj1).getOrder() > ((RssChannel) obj2).getOrder())
                {
                    ret.setElementAt(obj2, i);
                    ret.setElementAt(obj1, j);
                }
            }
        }
        return ret;
    }

    /**
     * Deletes the stores of channels that are not in the given list.
     *
     * @param conn
     * @param channels
     */
    public static void removeStaleChannels(AppContext conn, Vector channels)
    {
        String[] rss_channels = RecordStore.listStores(conn);
        StringBuffer inner_temp_buffer = new StringBuffer();

        boolean found;
        for (int i = 0; i < rss_channels.length; i++)
        {
            // The buffer is reset to the bare prefix on each pass because the inner loop leaves a
            // key appended to it.
            inner_temp_buffer.delete(0, inner_temp_buffer.length());
            inner_temp_buffer.append("rss_channels");
            inner_temp_buffer.append('_');

            if (rss_channels[i].startsWith(inner_temp_buffer.toString()))
            {
                found = false;

                for (Enumeration en = channels.elements(); en.hasMoreElements();)
                {
                    RssChannel ch_tmp = (RssChannel) en.nextElement();

                    inner_temp_buffer.delete(0, inner_temp_buffer.length());
                    inner_temp_buffer.append("rss_channels");
                    inner_temp_buffer.append('_');
                    inner_temp_buffer.append(ch_tmp.getKey());

                    // The full name must match; a store that only shares the prefix with a listed
                    // channel is still stale.
                    if (rss_channels[i].equals(inner_temp_buffer.toString()))
                    {
                        found = true;
                        break;
                    }
                }

                // A failed deletion is ignored, and the loop goes on to the next store.
                if (!found)
                {
                    try
                    {
                        RecordStore.deleteStore(conn, rss_channels[i]);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    public ListItem toListEntry()
    {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(getName());


        // The count is shown only for subscribed channels with new items, for example "News (3)".
        if (isSubscribed())
        {
            if (objMsNewItemsCount > 0)
            {
                sbuf.append(" (");
                sbuf.append(objMsNewItemsCount);
                sbuf.append(')');
            }
        }

        StringBuffer sbuf2 = new StringBuffer();

        // The second line shows the subscription status only for unlocked channels; the info text,
        // if any, follows it after ", ".
        if (!isLocked())
        {
            sbuf2.append(isSubscribed() ? Texts.getText("RSS_CHANNEL_SUBSCRIBED") : Texts.getText("RSS_CHANNEL_UNSUBSCRIBED"));
        }
        if (getInfo().length() > 0)
        {
            if (sbuf2.length() > 0) sbuf2.append(", ");
            sbuf2.append(getInfo());
        }


        return new ListItem(objM_conn, getIcon(), sbuf.toString(), sbuf2.toString());
    }

    /**
     * Downloads and parses the feed, then fetches the channel icon and the item images.
     *
     * @param http
     * @throws Exception
     */
    public void refresh(HttpRequestTask http) throws Exception
    {
        RssItem ritem;


        XmlStreamParser parser = new XmlStreamParser(this);
        // The URL goes through ConfigResolver.applyLanguage before the fetch, and the parser
        // reports the feed back to this channel's handler methods.
        parser.parse(http.fetch(ConfigResolver.applyLanguage(objM_conn, getUrl()), null, null, true));


        // An empty name means no channel title was parsed and none was set before, so the refresh
        // fails.
        if (getName() == null || getName().length() == 0) throw new Exception();


        // i advances only when an item is kept, because removeElementAt shifts the next item into
        // position i.
        for (int i = 0; i < objMsRssItemStructure.size();)
        {
            ritem = getItem(i);

            if (ritem == null || ritem.isBlank())
            {

                objMsRssItemStructure.removeElementAt(i);
                continue;
            }
            // An item that is not blank but has no title, or has a negative pubTime (setPubDate
            // gives -1 for an unparsable date), fails the whole refresh.
            if (ritem.getTitle() == null || ritem.getTitle().length() == 0 || ritem.getGuid() == null || ritem.getGuid().length() == 0 || ritem.getPubTime() < 0)
            {
                throw new Exception();
            }
            i++;
        }

        try
        {

            // The icon is fetched only when there is none yet, and iconUrl takes priority over the
            // image url; a failed fetch leaves the icon unset without failing the refresh.
            if (iconUrl.length() > 0 && getIcon() == null)
            {
                setIconData(http.fetch(iconUrl));
            }

            else if (imageUrl.length() > 0 && getIcon() == null)
            {
                setIconData(http.fetch(imageUrl));
            }
        }
        catch (Exception e)
        {
        }


        for (int i = 0; i < getItemCount(); i++)
        {
            ritem = getItem(i);
            try
            {

                byte[] img = null;

                // reuse images kept from before the parse
                if (t_images != null)
                {

                    img = (byte[]) t_images.get(ritem.getGuid());
                }


                // Bytes kept from before the parse are reused, so unchanged items are not
                // downloaded again. An enclosure is fetched only when there are no kept bytes and
                // the request has not been cancelled. One item's failure does not stop the others.
                if (img != null)
                {

                    ritem.setIconData(img);
                }
                else if (ritem.enclosureUrl.length() > 0 && !http.isCancelled())
                {

                    ritem.setIconData(http.fetch(ritem.enclosureUrl));
                }
            }
            catch (Exception e)
            {
            }
        }


        // Drops the kept images once they have been handed to the new items; this relies on
        // onBegin having created the table during the parse.
        t_images.clear();
        t_images = null;
    }

    /**
     * Keeps the item images by guid and resets the parse state.
     */
    @Override
    public void onBegin()
    {
        // The images are taken before the items are cleared, because the parse replaces every
        // RssItem object.
        t_images = new Hashtable();
        RssItem ritem;

        for (int i = 0; i < getItemCount(); i++)
        {
            ritem = getItem(i);
            if (ritem.getIconData() != null)
            {
                t_images.put(ritem.getGuid(), ritem.getIconData());
            }
        }

        objMsRssItemStructure.removeAllElements();


        // The name and iconUrl are not reset here, so their earlier values stay until the feed
        // supplies new ones.
        currentTag = "";
        imageUrl = "";
        setInfo("");
    }

    /**
     * Handles one parsed tag with its attributes and value.
     *
     * @param tag
     * @param attributes
     * @param mode
     * @param value
     * @return
     */
    @Override
    public boolean request(String tag, Hashtable attributes, boolean mode, String value)
    {
        if (tag == null) return false;
        // A missing value is treated as empty text, so the setters below receive "" instead of
        // null.
        if (value == null) value = "";

        RssItem cur_item = null;


        // The last item is the one being filled. It is read before an "item" tag appends a new
        // one, so at that tag cur_item is still the previous item.
        if (objMsRssItemStructure.size() > 0)
        {
            cur_item = (RssItem) objMsRssItemStructure.lastElement();
        }


        // Channel-level description and title are taken only outside item and image elements, so
        // an item's title does not rename the channel.
        if (tag.equals("description") && currentTag.length() == 0)
        {

            setInfo(value);
        }
        else if (tag.equals("title") && currentTag.length() == 0)
        {

            setName(value);
        }

        if (tag.equals("item"))
        {

            currentTag = "item";
            // When unsubscribed, currentTag still becomes "item", so the item's child tags are not
            // read as channel fields; they are simply not stored.
            if (isSubscribed())
            {

                objMsRssItemStructure.addElement(new RssItem(objM_conn, this));

            }
        }
        else if (tag.equals("/item"))
        {

            currentTag = "";
        }
        else if (isSubscribed() && currentTag.equals("item"))
        {

            if (tag.equals("description"))
            {
                // Both description and content:encoded set the item description, so whichever
                // comes later in the feed wins.
                cur_item.setDescription(XmlStreamParser.unescapeXml(value));
            }
            else if (tag.equals("content:encoded"))
            {
                cur_item.setDescription(XmlStreamParser.unescapeXml(value));
            }
            else if (tag.equals("title"))
            {
                cur_item.setTitle(value);
            }
            else if (tag.equals("link"))
            {
                cur_item.setLink(value);
            }
            else if (tag.equals("guid"))
            {
                cur_item.setGuid(value);
            }
            else if (tag.equals("pubDate"))
            {


                cur_item.setPubDate(value);
            }
            else if (tag.equals("category"))
            {
                cur_item.setCategory(value);
            }
            else if (tag.equals("enclosure"))
            {
                // The url attribute is applied after link, so it wins when both are present.
                Object li = attributes.get("link");
                if (li != null)
                {
                    cur_item.enclosureUrl = (String) li;
                }
                Object u = attributes.get("url");
                if (u != null)
                {
                    cur_item.enclosureUrl = (String) u;
                }
            }
        }
        else if (tag.equals("image"))
        {
            currentTag = "image";
        }
        else if (tag.equals("/image"))
        {
            currentTag = "";
        }
        else if (tag.equals("url") && currentTag.equals("image"))
        {

            imageUrl = value;
        }
        // Every tag gets the same false result.
        return false;
    }

    /**
     * Sorts the items newest first and drops seen-times of items no longer in the feed.
     */
    @Override
    public void onEnd()
    {
        Object obj1, obj2;


        // Exchange sort, newest first. Because j starts at i, each element is also compared with
        // itself, which causes no swap. Example with times 5, 9, 7: i=0 gives 9, 5, 7; i=1 gives
        // 9, 7, 5.
        for (int i = 0; i < objMsRssItemStructure.size(); i++)
        {
            for (int j = i; j < objMsRssItemStructure.size(); j++)
            {
                obj1 = objMsRssItemStructure.elementAt(i);
                obj2 = objMsRssItemStructure.elementAt(j);

                if (((RssItem) obj2).getPubTime() > ((RssItem) obj1).getPubTime())
                {
                    objMsRssItemStructure.setElementAt(obj2, i);
                    objMsRssItemStructure.setElementAt(obj1, j);
                }
            }
        }


        Enumeration olditems;
        olditems = objMsRssItemTimes.keys();
        Vector rm = new Vector();

        // Every seen guid is copied, the guids of current items are removed from that copy, and
        // the rest are then deleted from the map. Example: seen {a, b}, items {b, c} leaves only
        // b.
        while (olditems.hasMoreElements())
        {
            rm.addElement((String) olditems.nextElement());
        }


        for (Enumeration en = objMsRssItemStructure.elements(); en.hasMoreElements();)
        {
            RssItem cur_item = (RssItem) en.nextElement();

            if (objMsRssItemTimes.containsKey(cur_item.getGuid()))
            {
                rm.removeElement(cur_item.getGuid());
            }
        }


        for (Enumeration en = rm.elements(); en.hasMoreElements();)
        {
            objMsRssItemTimes.remove((String) en.nextElement());
        }



        // The count must be recomputed because both the items and the seen map changed.
        updateNewCount();
    }

    /**
     * getItemCount
     *
     * @return
     */
    public int getItemCount()
    {
        return objMsRssItemStructure.size();
    }

    /**
     * getItem
     *
     * @param index
     * @return
     */
    public RssItem getItem(int index)
    {
        // An index past the end gives null; a negative index still reaches Vector.elementAt, which
        // throws.
        if (index >= objMsRssItemStructure.size()) return null;
        return (RssItem) objMsRssItemStructure.elementAt(index);
    }

    /**
     * Deletes the channel's record store, or clears the items and seen-times in memory.
     *
     * @param dbAndSmallIcon
     */
    public void clear(boolean dbAndSmallIcon)
    {
        // With true, only the store is deleted, using the same name open builds; the items and
        // seen map in memory are unchanged.
        if (dbAndSmallIcon)
        {

            try
            {
                RecordStore.deleteStore(objM_conn, "rss_channels_" + getKey());
            }
            catch (Exception e)
            {
            }
        }
        else
        {

            // With false, only memory is cleared; the store keeps its data until the next save.
            objMsRssItemTimes.clear();
            objMsRssItemStructure.removeAllElements();

            System.gc();

            updateNewCount();
        }
    }

    /**
     * markSeen
     *
     * @param item
     */
    public void markSeen(RssItem item)
    {
        // Records the pubTime the item had when seen, so a later republication with a newer time
        // counts as new again.
        objMsRssItemTimes.put(item.getGuid(), new Long(item.getPubTime()));
    }

    /**
     * isSeen
     *
     * @param item
     * @return
     */
    public boolean isSeen(RssItem item)
    {
        if (item == null) return false;
        return isSeenAt(item.getGuid(), item.getPubTime());
    }

    /**
     * isSeenAt
     *
     * @param guid
     * @param pubtime
     * @return
     */
    private boolean isSeenAt(String guid, long pubtime)
    {
        Object o = objMsRssItemTimes.get(guid);
        // Example: stored 1000, item time 1500 gives false (new); item time 800 gives true.
        if (o != null)
            return pubtime <= ((Long) o).longValue();
        else
            return false;
    }

    /**
     * Counts the items not yet seen.
     */
    public void updateNewCount()
    {
        // The count starts at zero on each call and is rebuilt from the current items and seen
        // map.
        objMsNewItemsCount = 0;

        for (Enumeration e = objMsRssItemStructure.elements(); e.hasMoreElements();)
        {
            if (!isSeen((RssItem) e.nextElement()))
            {
                objMsNewItemsCount++;
            }
        }
    }
}
