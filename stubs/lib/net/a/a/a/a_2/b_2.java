/*
 * Stand-in for net.a.a.a.a_2.b_2, a type of an SDK that can't be identified: the app only keeps
 * a field of it, never assigned.
 */
package net.a.a.a.a_2;

public interface b_2 {
}
