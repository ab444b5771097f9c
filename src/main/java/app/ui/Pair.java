/*
 * Immutable holder of two values, with null-tolerant equality and hashing and a "Pair{first
 * second}" text form.
 */
package app.ui;

import java.util.Objects;

public final class Pair<F, S> {
	public final F first;
	public final S second;

	public Pair(F first, S second) {
		this.first = first;
        this.second = second;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(obj instanceof Pair)) {
			return false;
		} else {
			Pair<?, ?> other = (Pair<?, ?>) obj;
			return Objects.equals(other.first, this.first) && Objects.equals(other.second, this.second);
		}
	}

	@Override
	public int hashCode() {
		// Combines the two hashes with XOR, counting null as 0. Pair(a, b) and Pair(b, a)
		// therefore hash alike, while equals still tells them apart.
		return (this.first != null ? this.first.hashCode() : 0) ^ (this.second != null ? this.second.hashCode() : 0);
	}

	@Override
	public String toString() {
		return StringUtils.newStringBuilder("Pair{").append(this.first).append(" ").append(this.second).append("}").toString();
	}
}
