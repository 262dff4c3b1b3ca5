package com.zendabex.models;

/**
 * One message of a solution, as listed in a PushMessageCollection. No member of it is read.
 */
public class PushMessage {
}
