/*
 * Adds no behaviour to FileProvider; content-URI sharing comes from that library class.
 */
package bet.adv.online_jumbobets_co_zw;

import androidx.core.content.FileProvider;

public class InstallFileProvider extends FileProvider { }
