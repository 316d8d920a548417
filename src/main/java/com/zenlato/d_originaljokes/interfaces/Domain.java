/*
 * Empty marker interface that Category, Comment, Joke and User implement, adding no methods.
 */
package com.zenlato.d_originaljokes.interfaces;

public interface Domain {

}
