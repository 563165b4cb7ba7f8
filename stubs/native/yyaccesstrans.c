/*
 * Stand-in for the native transport library libYYAccessTransSDK.so, which can't be had here
 * (see README). The service's stand-in answers inside the process, so this library only has
 * to load.
 */
int yy_access_trans_loaded(void)
{
    return 1;
}
