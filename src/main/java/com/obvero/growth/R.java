package com.obvero.growth;

public final class R {}
