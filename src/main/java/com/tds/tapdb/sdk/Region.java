/*
 * Server region choice; ThemisBridgeTest expects CN and null to pick different report hosts.
 */
package com.tds.tapdb.sdk;

public enum Region {
    CN
}
