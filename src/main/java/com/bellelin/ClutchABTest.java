package com.bellelin;

/**
 * The variants of one A/B test. ClutchAB.test runs the one chosen for this device; a variant that a
 * caller does not override does nothing.
 */
public abstract class ClutchABTest {
  public void A() {
  }

  public void B() {
  }

  public void C() {
  }
}
