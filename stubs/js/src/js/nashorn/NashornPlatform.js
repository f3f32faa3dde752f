// Stand-in for the platform script NashornPlatform.js: it only defines the HostPlatform its loader reads.
var HostPlatform = {entryPoint: {}};
