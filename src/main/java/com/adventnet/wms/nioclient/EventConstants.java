package com.adventnet.wms.nioclient;

/**
 * <code>EventConstants</code> class provides the constants for event types used in
 * NIOClient API communication.
 *
 */
public class EventConstants {

  /**
   * CONNECT_ERROR indicates that the connection could not be established
   */
  public static final int CONNECT_ERROR = -1;

  /**
   * READ_TIMEOUT indicates that a read on the connection has timed out
   */
  public static final int READ_TIMEOUT = -2;

  /**
   * ON_CONNECT event indicates that connection has been
   * successfully established represents the Event Type passed
   * to <code>NioCallbacks</code>
   */
  public static final int ON_CONNECT = 1;

  /**
   * ON_SUBMIT event indicates that request has been successfully submitted to the server
   */
  public static final int ON_SUBMIT = 2;

  /**
   * ON_SUBMIT errors indicates that the consumer can take an action for the error.
   */
  public static final int ON_SUBMIT_ERROR = -3;

  /**
   * ON_RESPONSE event indicates that initial response has been received from the server.
   *  Also indicates that no more headers or responses are expected for the request.
   */
  public static final int ON_RESPONSE = 3;

  /**
   * ON_RESPONSE_ERROR errors indicates that initial response has been received from the server and
   * there is some error occurred. Hence the response is skipped.
   */
  public static final int ON_RESPONSE_ERROR = -4;

  /**
   * ON_DISCONNECT  event indicates that the connection has been disconnected
   */
  public static final int ON_DISCONNECT = -5;

  /**
   * ON_NOTIFY_FAILURE error indicates that there was an error while executing the callbacks
   */
  public static final int ON_NOTIFY_FAILURE = -6;

  /**
   * ON_DATA event indicates that a part of the response data has been received. Also indicates that
   * more data chunks can be expected for this response
   */
  public static final int ON_DATA = 4;

  /**
   * ON_COMPLETE event indicates that data (data chunks if any) has been completely received for this response.
   * No more data or response expected.
   */
  public static final int ON_COMPLETE = 5;

  /**
   * ON_WRITE_REFILL event indicates that the socket is ready indicating the capacity for more bytes to be written.
   */
  public static final int ON_WRITE_REFILL = 6;

  /**
   * ON_REQUEST event indicates that new request is received from the client
   */
  public static final int ON_REQUEST = 7;

  /**
   * ON_PING_SENT event indicates that a ping has been sent
   */
  public static final int ON_PING_SENT = 8;

  /**
   * ON_PONG_RECEIVED event indicates that pong object is received from the client
   */
  public static final int ON_PONG_RECEIVED = 9;

  /**
   * WS_UPGRADE event indicates the client has successfully upgraded to websocket connection and it is ready for ws communication
   */
  public static final int WS_UPGRADE = 10;

  /**
   * <p> socket has been closed forcefully by the client
   */
  public static final int ERROR_CODE_SOCKET_CLOSE = 100;

  /**
   * <p> represents a state of writing more than total capacity length to the socket, hence not allowed
   */
  public static final int ERROR_CODE_WRITE_LIMIT_EXCEEDED = 101;

  /**
   * <p> represents the state where the piped socket receives more than total capacity length,hence cannot read more
   */
  public static final int ERROR_CODE_READ_LIMIT_EXCEEDED = 102;

  /**
   * <p> represents the state of frame received is more than per data read limit
   */
  public static final int ERROR_CODE_PER_DATA_READ_LIMIT_EXCEEDED = 103;
}
