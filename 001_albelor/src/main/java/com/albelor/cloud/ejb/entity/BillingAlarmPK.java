/*
 * Wraps a billing alarm's single alarmId as a serializable primary key whose equals, hashCode and
 * toString all depend only on that id, with a null id treated as a value of its own.
 */
package com.albelor.cloud.ejb.entity;

import java.io.Serializable;

/**
 * BillingAlarm
 */
public class BillingAlarmPK implements Serializable {
	public String alarmId;

	public BillingAlarmPK() {
	}

	public BillingAlarmPK(String alarmId) {
		this.alarmId = alarmId;
	}

	public String getAlarmId() {
		return this.alarmId;
	}

	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, consistent with equals treating two null ids as equal.
		int _hashCode = 0;
		if (this.alarmId != null) {
			_hashCode += this.alarmId.hashCode();
		}
		return _hashCode;
	}

	@Override
	public boolean equals(Object obj) {

		// Returns false for null and for any object that is not a BillingAlarmPK.
		if (!(obj instanceof BillingAlarmPK)) {
			return false;
		}

		BillingAlarmPK pk = (BillingAlarmPK) obj;
		boolean eq = true;

		if (obj == null) {
		eq = false;
		} else {
			if (this.alarmId != null) {
				eq = eq && this.alarmId.equals(pk.getAlarmId());
			} else {
				eq = eq && (pk.getAlarmId() == null);
			}
		}
		return eq;
	}

	@Override
	public String toString() {
		// Formats as "[.id.]", for example an id of A1 gives "[.A1.]" and a null id gives
		// "[.null.]".
		StringBuffer toStringValue = new StringBuffer("[.");
		toStringValue.append(this.alarmId).append('.');
		toStringValue.append(']');
		return toStringValue.toString();
	}

}
