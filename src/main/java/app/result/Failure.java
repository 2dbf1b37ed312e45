/*
 * Serializable wrapper around a Throwable. Two failures are equal when a0_2.h returns true for
 * their causes, and the hash comes from the cause alone.
 */
package app.result;

import androidx.lifecycle.a0_2;

import java.io.Serializable;

public final class Failure implements Serializable {

	public final Throwable cause;

	public Failure(Throwable cause) {
		this.cause = cause;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Failure && a0_2.h(cause, ((Failure) other).cause);
	}

	@Override
	public int hashCode() {
		return cause.hashCode();
	}

	@Override
	public String toString() {
		return "Failure(" + cause + ')';
	}

}
