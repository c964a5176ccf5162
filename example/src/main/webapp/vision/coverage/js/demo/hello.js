// served by CoverageGbkJsp from the coverage tree, as it is, with the placeholder filled
var message = "${Testpassed}";
