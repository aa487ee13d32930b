/*
 * Loads the binary data for a connection request's start and target, copies fields from that data
 * into the request once, and wraps the data in a ConnectionScanner built with 2 in short scan mode
 * and 4 otherwise. Both reload methods first search the current scanner. On a miss they check that
 * the relation is valid for the given time, export fresh data for that time, rebuild the scanner
 * and search once more. Both reloads are synchronized on the holder.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.Texts;

public final class ChannelDataHolder {

  public ConnectionScanner view;
  public TalnolorBinaryData data;
  private ConnectionRequest settings;
  private AppContext context;

  public ChannelDataHolder(AppContext main, ConnectionRequest conn) throws Throwable {
    settings = conn;
    context = main;

    try {
      // The constructor exports with a null time, whereas the reloads pass the searched time.
      data = new TalnolorBinaryData(RelationList.exportRelation(context, conn.getStart(), conn.getTarget(), null));
    } catch (Throwable e) {
      // Only the cause's message is appended to the localized prefix; the cause itself is not
      // attached.
      throw new Throwable(Texts.getText("ERR_HC_DATA") + e.getMessage());
    }

    // Must run before the scan-mode check below, because syncSettings can switch the request to
    // short scan mode from header flag 4.
    syncSettings(conn, data);

    if (settings.isShortScanMode())
      view = new ConnectionScanner(data, 2);
    else
      view = new ConnectionScanner(data, 4);
  }

  public static void syncSettings(ConnectionRequest srcConn, TalnolorBinaryData srcData) {
    // The synced flag makes this copy happen once per request; later calls leave the request
    // untouched.
    if (!srcConn.isSynced()) {
      if (!srcData.isExtended()) {
        srcConn.setType(0);
        String operatorName = srcData.getOperatorName();
        // Values equal to "---" are skipped, so the request keeps whatever it already held for
        // that field.
        if (!operatorName.equals("---"))
          srcConn.setOperatorName(operatorName);
        String productName = srcData.getProductName();
        if (!productName.equals("---"))
          srcConn.setViaLocation(0, new Location2(productName, srcData.getProductCode()));
        srcConn.setSynced(true);
      } else if (srcData.isExtended()) {
        srcConn.setType(1);
        String operatorName = srcData.getOperatorName();
        if (!operatorName.equals("---"))
          srcConn.setOperatorName(operatorName);
        String customerName = srcData.getCustomerName();
        if (!customerName.equals("---"))
          srcConn.setPossibleDestinations(new Location2[] { new Location2("dummy", customerName) });
        String operatorCode = srcData.getOperatorCode();
        if (!operatorCode.equals("---"))
          srcConn.setOperatorCode(srcData.getOperatorCode());
      }
      // The header flag can only turn short scan mode on, never off.
      if (srcData.isHeaderFlag4Set())
        srcConn.setShortScanMode(true);
      srcConn.setSynced(true);
    }
  }

  public synchronized boolean reload(TalnolorDateTime time) {
    boolean found = false;
    if (view.searchFrom(time)) {
      found = true;
    } else {
      // If the relation is not valid for this time, nothing is reloaded and the result is false.
      if (RelationList.isRelationValid(context, settings, time)) {
        try {
          data = new TalnolorBinaryData(RelationList.exportRelation(context, settings.getStart(), settings.getTarget(), time));
        } catch (Throwable e) {
          // On a failed export, data and view keep their previous objects, because the assignment
          // only happens after construction succeeds.
          return found;
        }
        if (settings.isShortScanMode())
          view = new ConnectionScanner(data, 2);
        else
          view = new ConnectionScanner(data, 4);
        found = view.searchFrom(time);
      }
    }
    return found;
  }

  /**
   * Same flow as reload, but both searches use search(time, earlyTime) instead of
   * searchFrom(time).
   */
  public synchronized boolean reloadWithFallback(TalnolorDateTime time, TalnolorDateTime earlyTime) {
    boolean found = false;
    if (view.search(time, earlyTime)) {
      found = true;
    } else {
      if (RelationList.isRelationValid(context, settings, time)) {
        try {
          data = new TalnolorBinaryData(RelationList.exportRelation(context, settings.getStart(), settings.getTarget(), time));
        } catch (Throwable e) {
          return found;
        }
        if (settings.isShortScanMode())
          view = new ConnectionScanner(data, 2);
        else
          view = new ConnectionScanner(data, 4);
        found = view.search(time, earlyTime);
      }
    }
    return found;
  }

  public ConnectionScanner getView() {
    return view;
  }

}
