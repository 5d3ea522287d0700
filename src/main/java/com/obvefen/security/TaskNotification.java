package com.obvefen.security;

/**
 * How a user is told of new tasks. Subjects only pass it on.
 */
public class TaskNotification {
}
