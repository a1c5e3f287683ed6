package com.obnomex.p4p.core;

// Marker Interface

interface SourceOwner
{
}
