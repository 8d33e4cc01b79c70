package com.bridania.master.livechat.model;

/**
 * Body of the live chat upload-URL request; no field of it is read.
 */
public class LiveChatUrlResponse {
}
