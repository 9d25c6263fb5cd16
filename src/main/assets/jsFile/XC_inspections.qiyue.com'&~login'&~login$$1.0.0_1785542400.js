// login page bundle: a placeholder; the Weex stand-in runs no script and shows this text.
