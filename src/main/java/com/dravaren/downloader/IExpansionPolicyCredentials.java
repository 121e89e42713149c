package com.dravaren.downloader;

/**
 * Credentials an expansion policy hands out for retrieving expansions; nothing reads them yet.
 */
public interface IExpansionPolicyCredentials
{
}
