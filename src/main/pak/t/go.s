M/f.pak
6/2.s
