package de.talnolor.main;

/**
 * Receives progress, errors and the downloaded bytes for a cancellable request.
 */
public interface FeedCallback extends CancellableRequest {

  /**
   * Send progress information about the request status, if possible.
   */
  void onStatus(int step, String message);
    
  /**
   * An error occured during the request.
   */
  void onError(TalnolorException error);
  
  /**
   * The requested data has been downloaded.
   */
  void onData(byte[] data);

}
