package f.g.q.j.session;

/**
 * The handle a session manager keeps for its session.
 */
public interface Token {
}
