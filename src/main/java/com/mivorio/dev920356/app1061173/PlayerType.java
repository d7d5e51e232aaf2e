package com.mivorio.dev920356.app1061173;

/**
 * How remote tracks are played.
 */
public enum PlayerType {
  STREAM
}
