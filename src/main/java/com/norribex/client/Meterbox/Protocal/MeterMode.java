/*
 * Twelve measuring modes as plain constants with no fields. Their declaration order is meaningful,
 * so inserting or reordering constants shifts every later mode's place.
 */
package com.norribex.client.Meterbox.Protocal;

/**
 * Measuring modes of the iLDM meter, in the order of their command bytes E1..EC
 * (ProtocaliLDM.getSendMsg).
 */
public enum MeterMode {
	Single, Continuous, Area, Volume, TwoTriangle, ThreeTriangle1, ThreeTriangle2, DipDistance, Addition, subtraction, Timing, Stakeout
}
