package hooks

/** Runs on each request of a statement. */
interface RequestHook
