package com.rfid.rxobserver;

/**
 * Replacement for the reader SDK's setting report. A reader reports its settings only when asked,
 * and the driver never asks, so it carries nothing here.
 */
public class ReaderSetting {
}
