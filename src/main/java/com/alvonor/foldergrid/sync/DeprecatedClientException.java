/*
 * IOException subtype with only the default constructor, so it carries no message.
 */
package com.alvonor.foldergrid.sync;

import java.io.IOException;

public class DeprecatedClientException extends IOException {

}
