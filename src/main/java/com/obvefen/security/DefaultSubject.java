package com.obvefen.security;

/**
 * Base of the subjects: a subject belongs to one tenant.
 */
public abstract class DefaultSubject implements Subject {

    /**
     * Set once at construction; subclasses read it directly.
     */
    protected final String tenant;

    protected DefaultSubject(String tenant) {
        this.tenant = tenant;
    }
}
