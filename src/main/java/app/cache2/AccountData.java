/*
 * Holds an application id and account number plus a random seed fixed per instance, and derives
 * from them a path under the account's cache directory for pending writes. Equality and hashCode
 * depend only on the seed. Two objects built with the same ids are therefore unequal, while a
 * clone copies the seed and compares equal. accountDataFileName creates the directory on demand
 * before returning the path.
 */
package app.cache2;

import f.g.q.client.AppLogger;
import f.g.q.client.LoggerFactory2;
import app.logging.LoggerProvider;
import app.util.HashBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

import org.slf4j.Logger;

public class AccountData implements Serializable, Cloneable {

    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(AccountData.class.getName());
    
    public static final AppLogger telemetry = LoggerFactory2.getLogger(AccountData.class);
    
	public int appId;
	/**
	 * Drawn from a random UUID at construction. It is the only basis of hashCode and the first
	 * input to the file name, so instances with equal ids still get different file names.
	 */
	public final int hashSeed = UUID.randomUUID().hashCode();
	public int accountNumber;
	
	public AccountData(int appId,int accountNumber) {
		this.appId = appId;
		this.accountNumber = accountNumber;
	}
	

	public String accountDataFileName() throws IOException {
		StringBuilder fileName = new StringBuilder();
		HashBuilder hb = new HashBuilder(17, 37);
		hb.appendInt(hashSeed);
		hb.appendInt(appId);
		hb.appendInt(accountNumber);
		fileName.append(CacheDirs.accountDirFor(accountNumber));
		fileName.append("pending_write");
		File cacheDir = new File(fileName.toString());
		// mkdirs returns false when the directory already exists, so the exists check keeps that
		// case from throwing.
		if(!cacheDir.mkdirs() && !cacheDir.exists()) {
			LOG.error("getAccountDataFileName: unable to create directory " + fileName.toString());
			telemetry.logMessage("getAccountDataFileName: unable to create directory " + fileName.toString());
			throw new IOException("Unable to create cache dir: " + cacheDir.getAbsolutePath());
		}
		// The separator is '/', matching how CacheDirs builds paths.
		fileName.append('/');
		fileName.append(hb.total);
		return fileName.append(".AccountData").toString();
	}
	
	
	@Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(); // should never happen
        }
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof AccountData) {
        	AccountData that = (AccountData)other;
            result = (this.hashSeed == that.hashSeed);
        }
        if(!result) {
            result = super.equals(other);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return hashSeed;
    }
}
