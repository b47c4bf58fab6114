/*
 * Status outcomes, most named in the style of POSIX errno constants.
 */
package f.g.setup;

/**
 * Result codes.
 */
public enum ResultCode {
  SUCCESS,
  EWOULDBLOCK,
  EALREADY,
  EINVAL,
  EACCES,
  ENOTSUP,
  ECOMM,
  ENOLICENSE,
  ESERV,
  EPERM,
  EUNEXPECTED
}
