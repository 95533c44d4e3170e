/*
 * Value object holding an id and creation and update times; toString prints the id, then whatever
 * a subclass supplies through dumpMemberVarsToStringBuffer, then both times.
 */
package jp.valdefen.libs.inmem;

public class BaseVO {

	public long mId;
	public long mCreatedAt;
	public long mUpdatedAt;

	public BaseVO(
		final long id, final long createdAt, final long updatedAt) {
		
		mId = id;

		mCreatedAt = createdAt;
		mUpdatedAt = updatedAt;
	}

    @Override
    public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append("mId=").append(mId);
		sb.append(dumpMemberVarsToStringBuffer());
		sb.append(", mUpdatedAt=").append(mUpdatedAt);
		sb.append(" mCreatedAt=").append(mCreatedAt);
		sb.append("]");

		return sb.toString();
	}

	/**
	 * Hook for subclasses; returning an empty buffer adds nothing between mId and mUpdatedAt.
	 */
	public StringBuffer dumpMemberVarsToStringBuffer() { return new StringBuffer(); }
}
