/*
 * Empty marker interface implemented by the ORMLite table classes of this package.
 */
package net.qualavik.naturalforms.oldDatabase.domain;

public interface CoreDomain {
}
