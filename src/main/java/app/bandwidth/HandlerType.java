package app.bandwidth;

import app.cache2.CacheConstants;
import f.g.k.opencache.OpenCacheRequest;
import app.cache.error.WrappedException;
import app.extender.AppExtender;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Order matters: createHandler uses the first constant whose pattern matches the url.
 */
public enum HandlerType {
  /**
   * ASSETS is the only type with a local root, which resolves against the working directory; the
   * others use an empty root.
   */
  ASSETS(FallbackHandler.class, ""), 
  LOOKUPKEY(LookupKeyHandler.class, null), 
  ENUM_SITES(AccountsHandler.class, null), 
  IS_SITE_UP(AccountMatchHandler.class, null), 
  CLIENTACCESSPOLICY(ClientAccessPolicyHandler.class, null) {
    public Pattern clientAccessPattern = Pattern.compile(CacheConstants.internalUrlPattern + "/clientaccesspolicy.xml", Pattern.CASE_INSENSITIVE);

    @Override
    public boolean matches2(final String url) {
      return clientAccessPattern.matcher(url).matches();
    }
  }, 
  CROSSDOMAIN(CrossDomainHandler.class, null) {
    public Pattern crossDomainPattern = Pattern.compile(CacheConstants.internalUrlPattern + "/crossdomain.xml", Pattern.CASE_INSENSITIVE);

    @Override
    public boolean matches2(final String url) {
      return crossDomainPattern.matcher(url).matches();
    }
  }, ;

  public final Pattern pattern;
  public final Class<? extends RequestHandler> handlerClass;
  /**
   * Example: LOOKUPKEY gives "/lookupkey", which createHandler strips from the url path.
   */
  public final String urlPrefix = "/" + name().toLowerCase();
  public final String cachePath;
  public String localRoot;

  private HandlerType(final Class<? extends RequestHandler> handlerClass, String localRoot) {
    if (localRoot == null) {
      this.localRoot = "";
    } else {
      this.localRoot = new File(localRoot).getAbsolutePath();
    }

    String host = CacheConstants.internalHost;
    // The url must have a path below urlPrefix; the prefix alone does not match.
    pattern = Pattern.compile(CacheConstants.internalUrlPattern + urlPrefix + "/.*");
    this.handlerClass = handlerClass;
    cachePath = host + File.separator + name().toLowerCase();
  }

  public boolean matches2(final String url) {
    return pattern.matcher(url).matches();
  }

  public static RequestHandler createHandler(final OpenCacheRequest request, final AppExtender context, final HandlerContext env) throws WrappedException {
    for (HandlerType handlerType : values()) {
      if (handlerType.matches2(request.url)) {
        try {
          // Every handler class needs a public four-argument constructor; otherwise creation fails
          // with IllegalStateException.
          Constructor<? extends RequestHandler> con = handlerType.handlerClass.getConstructor(new Class[]{OpenCacheRequest.class, AppExtender.class, HandlerContext.class, String.class});
          final String localPath = new URL(request.url).getPath();

          final String filePath = handlerType.localRoot + (localPath.substring(handlerType.urlPrefix.length()));
          // Canonical paths are compared so that a "../" segment cannot point outside the root.
          if (handlerType.localRoot.length() > 0 && !isWithinRoot(handlerType.localRoot, filePath)) {
            throw new IllegalArgumentException("Path outside of handler root: " + localPath);
          }

          // The AppExtender argument is always passed as null.
          Object[] params = new Object[]{request, null, env, filePath};
          return con.newInstance(params);
        } catch (Exception e) {
          throw new IllegalStateException("Unable to instantiate handler", e);
        }
      }
    }

    // Returns null when no type matches.
    return null;
  }

  private static boolean isWithinRoot(final String root, final String path) throws IOException {
    String base = new File(root).getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    // The trailing separator keeps a sibling such as "/rootX" from matching the root "/root".
    String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.equals(base) || target.startsWith(basePrefix);
  }
}
