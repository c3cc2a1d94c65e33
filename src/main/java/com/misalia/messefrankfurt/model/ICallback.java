/*
 * Single-method callback that receives one result of type T.
 */
package com.misalia.messefrankfurt.model;

public interface ICallback<T> {

	void result(T result);
}
