/*
 * Instructions are keyed by a resource OID, so equality and hashing use only that OID, while
 * subclasses compare full contents through isSameAs.
 */
package com.velledex.agent.messaging.model;

public abstract class Instruction {
	public long resourceOid;

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Instruction) {
			return ((Instruction) obj).getResourceOid() == getResourceOid();
		}
		return super.equals(obj);
	}

	public long getResourceOid() {
		return resourceOid;
	}

	@Override
	public int hashCode() {
		// The cast keeps the low 32 bits of the OID, so equal instructions always get equal
		// hashes.
		return (int) resourceOid;
	}

	/**
	 * Compares the contents of this instruction with another object.
	 */
	public abstract boolean isSameAs(Object o);

	public void setResourceOid(long resourceOid) {
		this.resourceOid = resourceOid;
	}
}
