package com.bridania.master.radio.spotify.model;

/**
 * Body of a Spotify account call; no field of it is read.
 */
public class RefreshResponse {
}
