/* Stand-in for the FMOD engine libraries (fmod, fmodstudio, stlport_shared): only loaded, empty. */
