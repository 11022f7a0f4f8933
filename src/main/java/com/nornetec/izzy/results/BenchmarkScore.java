/*
 * Builds the displayed result of one benchmark run: an overall score plus a sorted list of
 * component scores, each with a tree of sub-scores taken from formula dependencies. The
 * constructor reads the run-wide scores, filters them to the test family, and picks per-product
 * rules for which result levels and base types count as components and which per-pass values may
 * appear as sub-scores. For each accepted score, getSubScores walks the dependencies of its
 * variable in the first virtual machine state that defines it, recursing through
 * getDependenciesForResultType and renaming Fire Strike per-pass types with convertType. Later
 * steps prune, sort and filter the finished list per product.
 */
package com.nornetec.izzy.results;

import static com.nornetec.arielle.model.testdbloaders.AllResultTypes.UNKNOWN;
import static com.nornetec.arielle.model.types.ResultBaseType.COMBINED_SCORE_FOR_PASS;
import static com.nornetec.arielle.model.types.ResultBaseType.DRAW_CALLS_PER_SECOND_SCORE;
import static com.nornetec.arielle.model.types.ResultBaseType.GRAPHICS_SCORE_FOR_PASS;
import static com.nornetec.arielle.model.types.ResultBaseType.PCM10_TEMPORARY_OVERALL;
import static com.nornetec.arielle.model.types.ResultBaseType.PHYSICS_SCORE_FOR_PASS;
import static com.nornetec.arielle.model.types.ResultLevelType.COMPLEMENTARY_OVERALL;
import static com.nornetec.arielle.model.types.ResultLevelType.COMPONENT_TEST;
import static com.nornetec.arielle.model.types.ResultLevelType.COMPONENT_TEST_SINGLE_PASS;
import static com.nornetec.arielle.model.types.ResultLevelType.OVERALL;
import static com.nornetec.arielle.model.types.ResultLevelType.TEST_PART;
import static com.nornetec.arielle.model.types.ResultLevelType.TEST_SECONDARY;
import static com.nornetec.arielle.util.Pair.makePair;
import static com.nornetec.arielle.util.ScoreUtility.filterByBenchmarkTest;
import static org.slf4j.LoggerFactory.getLogger;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.CompoundResult;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.scores.FmTypedVariable;
import com.nornetec.arielle.model.scores.FmUntypedVariable;
import com.nornetec.arielle.model.scores.FmVariable;
import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.scores.VirtualMachineState;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.Pair;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class BenchmarkScore {

    private static final Logger log = getLogger(BenchmarkScore.class);

    /**
     * Stays null if no run-wide entry of the chosen overall level passes the preset check in the
     * constructor.
     */
    private OverallScore overallScore;
    /**
     * Sorted by each type's ordering priority in the run-state constructor; null after the no-arg
     * constructor until setComponentScores is called.
     */
    private ImmutableList<ComponentScore> componentScores;

    /**
     * Leaves both fields null so the object can be filled through the setters.
     */
    public BenchmarkScore() {
    }

    /**
     * Order matters: the product rules must be chosen, and for PCMark 8 the workload scores
     * merged, before the single pass over benchmarkScores that picks both the components and the
     * overall score.
     */
    public BenchmarkScore(BenchmarkRunState runState, TestAndPresetType test,
            ImmutableList<VirtualMachineState> vms) {

        // Pass index -1 selects the run-wide scores rather than one pass; the same -1 becomes the
        // first half of every key below.
        ImmutableMap<ResultType, Score> scoreMap = runState.getScoresForPassIndex(-1);

        // Re-keys each filtered score as (-1, result type) so PCMark 8 workload scores, added
        // later under pass 0, can share the map; keys stay unique because they come from a map.
        ImmutableMap<Pair<Integer, ResultType>, Score> benchmarkScores = ImmutableMap
                .copyOf(
                        filterByBenchmarkTest(scoreMap, test.getBenchmarkTestFamily())
                                .entrySet().stream()
                                .map((e -> makePair(makePair(-1, e.getKey()), e.getValue())))
                                .collect(Collectors.toMap((k -> k.first), (v -> v.second)))
                );

        ImmutableList.Builder<ComponentScore> componentScoreBuilder = ImmutableList.builder();
        final boolean isFarandole =
                test.getBenchmarkTestFamily() == BenchmarkTestFamily.FARANDOLE;
        final boolean isPortRoyal =
                test.getBenchmarkTestFamily() == BenchmarkTestFamily.PORT_ROYAL;
        final boolean isServermark = test.getProducts().contains(Product.SERVERMARK_VDI)
                || test.getProducts().contains(Product.SERVERMARK_MT);
        final boolean isPcMark8 = test.getProducts().contains(Product.PCMARK_8);
        final boolean is3dMark = test.getProducts().contains(Product.DM);
        // A product list naming both 3DMark and PCMark 10 is not treated as PCMark 10.
        final boolean isPcMark10 = !is3dMark && test.getProducts().contains(Product.PCMARK_10);

        // Which levels or base types make a score a component, which levels cleanSubScores keeps
        // under a component, and which per-pass base types getSubScores may keep.
        Set<ResultLevelType> levelsAcceptedAsComponentScores;
        Set<ResultBaseType> baseTypesAcceptedAsComponentScores;
        Set<ResultLevelType> levelsAcceptedWithDeepSubScores;
        Set<ResultBaseType> baseTypesAcceptedAsSubScores;

        // When false, as for Servermark, scores of every preset are used and UNKNOWN sub-scores
        // are kept.
        boolean resultTypeMatters = true;

        // Branches are tested in this order, so a test matching several keeps the first rules; for
        // example a Farandole test on a Servermark product gets the Farandole rules.
        if (isFarandole) {
            // Farandole takes components by base type only: every draw-calls-per-second score,
            // whatever its level.
            levelsAcceptedAsComponentScores = ImmutableSet.of();
            levelsAcceptedWithDeepSubScores = ImmutableSet.of(COMPONENT_TEST);
            baseTypesAcceptedAsComponentScores = ImmutableSet.of(DRAW_CALLS_PER_SECOND_SCORE);
            baseTypesAcceptedAsSubScores = ImmutableSet.of();
        } else if (isServermark) {
            levelsAcceptedAsComponentScores = ImmutableSet.of(TEST_SECONDARY, COMPONENT_TEST);
            levelsAcceptedWithDeepSubScores = ImmutableSet.of(TEST_SECONDARY, COMPONENT_TEST);
            baseTypesAcceptedAsComponentScores = ImmutableSet.of();
            baseTypesAcceptedAsSubScores = ImmutableSet.of();
            resultTypeMatters = false;
        } else if (isPcMark8) {
            levelsAcceptedAsComponentScores = ImmutableSet.of(TEST_PART);
            levelsAcceptedWithDeepSubScores = ImmutableSet.of(COMPONENT_TEST);
            baseTypesAcceptedAsComponentScores = ImmutableSet.of();
            baseTypesAcceptedAsSubScores = ImmutableSet.of();

            // Adds each workload's compound result under pass 0; ImmutableMap.Builder.build throws
            // IllegalArgumentException if two workloads give the same score key.
            ImmutableMap.Builder<Pair<Integer, ResultType>, Score> scoreBuilder
                    = ImmutableMap.builder();
            scoreBuilder.putAll(benchmarkScores);

            for (Workload workload : runState.getAllWorkloads()) {
                // Workloads whose type name starts with PCM85_OPENCL_ contribute no score.
                if (workload.getType().name().startsWith("PCM85_OPENCL_")) {
                    continue;
                }
                final CompoundResult compoundResult = workload.getCompoundResult();
                scoreBuilder.put(
                        makePair(0, compoundResult.getAsScore().getScoreKey()),
                        compoundResult.getAsScore());

            }

            benchmarkScores = scoreBuilder.build();
        } else if (isPcMark10) {
            levelsAcceptedAsComponentScores = ImmutableSet.of(COMPONENT_TEST);
            levelsAcceptedWithDeepSubScores = ImmutableSet
                    .of(COMPONENT_TEST, TEST_SECONDARY, COMPONENT_TEST_SINGLE_PASS);
            baseTypesAcceptedAsComponentScores = ImmutableSet.of();
            // Only PCMark 10 lets per-pass graphics, physics and combined values through
            // getSubScores; with the empty sets of the other branches every typed dependency named
            // with _FOR_PASS is dropped.
            baseTypesAcceptedAsSubScores = ImmutableSet.of(
                    GRAPHICS_SCORE_FOR_PASS, PHYSICS_SCORE_FOR_PASS, COMBINED_SCORE_FOR_PASS);
        } else {
            levelsAcceptedAsComponentScores = ImmutableSet.of(COMPONENT_TEST);
            levelsAcceptedWithDeepSubScores = ImmutableSet.of(COMPONENT_TEST);
            baseTypesAcceptedAsComponentScores = ImmutableSet.of();
            baseTypesAcceptedAsSubScores = ImmutableSet.of();
        }

        // Set from the run-wide PCM10_TEMPORARY_OVERALL entry: a value of 1 chooses the
        // complementary overall score, any other value or no such entry keeps the normal one; with
        // several such entries the last one iterated wins.
        boolean useSecondaryScore = false;
        for (Map.Entry<Pair<Integer, ResultType>, Score> entry : benchmarkScores.entrySet()) {
            if (entry.getKey().first == -1
                    && entry.getKey().second.getResultBaseType() == PCM10_TEMPORARY_OVERALL) {
                useSecondaryScore = entry.getValue().getIntValue() == 1;
            }
        }

        for (Map.Entry<Pair<Integer, ResultType>, Score> entry : benchmarkScores.entrySet()) {
            final Pair<Integer, ResultType> key = entry.getKey();
            final ResultType resultType = key.second;
            // Scores of another preset are skipped, except for PCMark 8; because this happens
            // first, it also decides which entries can become the overall score.
            if (resultTypeMatters
                    && resultType.getPreset() != test.getPreset()
                    && !isPcMark8) {
                continue;
            }
            // The component check reads the level from the result type itself, while the overall
            // check below reads it from the type's base type.
            boolean accepted =
                    levelsAcceptedAsComponentScores.contains(resultType.getResultLevelType()) ||
                            baseTypesAcceptedAsComponentScores
                                    .contains(resultType.getResultBaseType());
            final Score score = entry.getValue();

            // Only run-wide (-1) entries can become the overall score; if several match, the last
            // one iterated is kept.
            if (!useSecondaryScore) {
                if (key.first == -1
                        && key.second.getResultBaseType().getResultLevelType() == OVERALL) {
                    overallScore = new OverallScore(score);
                }

            } else {
                if (key.first == -1
                        && key.second.getResultBaseType().getResultLevelType()
                        == COMPLEMENTARY_OVERALL) {
                    overallScore = new OverallScore(score);
                }
            }

            if (accepted) {
                // Sub-scores come from the first VM state that defines this type; without one the
                // component is still added, with no sub-scores.
                Optional<VirtualMachineState> vm = vms.stream()
                        .filter(a -> a.hasVariable(resultType))
                        .findFirst();

                ImmutableList<SubScore> subScores = ImmutableList.of();

                if (vm.isPresent()) {
                    ImmutableSet<FmVariable> dependencies =
                            getDependenciesForResultType(vms, resultType);

                    // Passing the score's own base type makes getSubScores recurse only into
                    // dependencies of a different base type.
                    subScores = getSubScores(entry.getValue().getScoreType(), dependencies,
                            vms, levelsAcceptedWithDeepSubScores, baseTypesAcceptedAsSubScores);
                } else {
                    log.warn("No such variable in calculated vms: {}", resultType);
                }

                // Drops only top-level UNKNOWN entries, which getSubScores makes from untyped
                // variables; deeper levels stay as built.
                if (resultTypeMatters) {
                    ImmutableList.Builder<SubScore> prunedSubScoreBuilder
                            = new ImmutableList.Builder<>();
                    for (SubScore subScore : subScores) {
                        if (subScore.getType() != UNKNOWN) {
                            prunedSubScoreBuilder.add(subScore);
                        }
                    }
                    subScores = prunedSubScoreBuilder.build();
                }
                /* Exclude the Port Royal cpu p and custom test results. */
                if ((entry.getValue().getScoreKey() != TestDb
                        .findResultTypeByJavaConstantName("PORT_ROYAL_CPU_SCORE_P"))
                        && (entry.getValue().getScoreKey() != TestDb
                        .findResultTypeByJavaConstantName("PORT_ROYAL_CPU_SCORE_CUSTOM"))) {
                    componentScoreBuilder
                            .add(new ComponentScore(entry.getValue(), subScores));
                }
            }
        }

        // Copied to a mutable list for sorting; List.sort is stable, so components of equal
        // priority keep the map's iteration order.
        ArrayList<ComponentScore> list = new ArrayList<>(componentScoreBuilder.build());
        list.sort((o1, o2) -> Integer.compare(o1.getType().getOrderingPriority(),
                o2.getType().getOrderingPriority()));

        // cleanSubScores changes the ComponentScore objects held in list, so its filtering stays
        // in effect when componentScores is reassigned from list below.
        if (isPcMark10) {
            componentScores = cleanSubScores(list, levelsAcceptedWithDeepSubScores);
        }

        // Servermark hides top-level sub-scores whose result type name starts with avg_; deeper
        // sub-scores are not checked.
        if (isServermark) {
            for (ComponentScore componentScore : list) {
                ArrayList<SubScore> shownSubScores = new ArrayList<>();
                for (SubScore subScore : componentScore.getSubScores()){
                    if(!subScore.getResultType().startsWith("avg_")){
                        shownSubScores.add(subScore);
                    }
                }
                componentScore.setSubScores(ImmutableList.copyOf(shownSubScores));
            }
            componentScores = ImmutableList.copyOf(list);
        } else {
            componentScores = ImmutableList.copyOf(list);
        }
    }

    /**
     * Keeps a component's sub-scores only if their base type's level is in the given set and their
     * type is not UNKNOWN, then drops UNKNOWN children one level further down. It updates each
     * ComponentScore and SubScore in place and returns the same objects in list order.
     */
    private ImmutableList<ComponentScore> cleanSubScores(ArrayList<ComponentScore> list,
            Set<ResultLevelType> levelsAcceptedWithDeepSubScores) {
        ImmutableList.Builder<ComponentScore> componentScoreBuilder
                = new ImmutableList.Builder<>();

        for (ComponentScore componentScore : list) {
            ImmutableList.Builder<SubScore> subScoreBuilder
                    = new ImmutableList.Builder<>();
            componentScore.getSubScores().stream()
                    .filter(subScore -> levelsAcceptedWithDeepSubScores
                            .contains(subScore.getBaseType().getResultLevelType()))
                    .filter(subScore -> subScore.getType() != UNKNOWN)
                    .forEach(subScore -> {
                        if (subScore.getSubScores().size() > 0) {
                            ImmutableList.Builder<SubScore> deepSubscoresBuilder
                                    = new ImmutableList.Builder<>();
                            subScore.getSubScores().stream()
                                    .filter(score -> score.getType() != UNKNOWN)
                                    .forEach(deepSubscoresBuilder::add);
                            subScore.setSubScores(deepSubscoresBuilder.build());
                        }
                        subScoreBuilder.add(subScore);
                    });
            componentScore.setSubScores(subScoreBuilder.build());
            componentScoreBuilder.add(componentScore);
        }

        return componentScoreBuilder.build();
    }

    /**
     * Returns every dependency of the variable in the first VM state that defines resultType, or
     * an empty set when none does, which makes getSubScores return an empty list.
     */
    public ImmutableSet<FmVariable> getDependenciesForResultType(ImmutableList<VirtualMachineState> vms,
            ResultType resultType) {
        Optional<VirtualMachineState> vm = vms.stream()
                .filter(a -> a.hasVariable(resultType))
                .findFirst();
        if (vm.isPresent()) {
            return vm.get().dereferenceVariable(resultType).getAllDependencies();
        }
        return ImmutableSet.of();
    }

    /**
     * Untyped variables become UNKNOWN leaves named after the variable; typed variables of another
     * base type become nodes whose children come from a recursive call on their own dependencies;
     * typed variables of the same base type become leaves only when convertType maps them. The
     * recursion ends at types with no dependencies or no defining VM state.
     */
    private ImmutableList<SubScore> getSubScores(ResultBaseType resultBaseType,
            ImmutableSet<FmVariable> allDependencies,
            ImmutableList<VirtualMachineState> vms,
            Set<ResultLevelType> levelsAcceptedWithDeepSubScores,
            Set<ResultBaseType> baseTypesAcceptedInPassScores) {
        List<SubScore> subScores = new ArrayList<>();

        allDependencies.stream().forEach(d -> {
            if (d instanceof FmUntypedVariable) {
                FmUntypedVariable untypedVariable = (FmUntypedVariable) d;
                SubScore subScore = new SubScore();
                subScore.setResultType(untypedVariable.getName());
                subScore.setType(UNKNOWN);
                subScore.setBaseType(ResultBaseType.UNKNOWN);
                subScore.setScore(d.doubleValue());
                // Math.round gives a whole number, so 12.5 shows as 13 and 12.49 as 12.
                subScore.setUiValue("" + Math.round(d.doubleValue()));
                subScores.add(subScore);
                // Runs after each untyped addition; the final sort below is stable, so this order
                // only survives among entries of equal priority.
                subScores.sort((a, b) -> a.getSerializedType()
                        .compareTo(b.getSerializedType()));
            }

            if (d instanceof FmTypedVariable) {
                FmTypedVariable typedVariable = (FmTypedVariable) d;
                // Per-pass types are skipped unless their base type is in the accepted set;
                // returning ends only this lambda call, so the next dependency is still processed.
                if (typedVariable.getType().getJavaConstantName().endsWith("_FOR_PASS")
                        && !baseTypesAcceptedInPassScores
                        .contains(typedVariable.getType().getResultBaseType())) {
                    return;
                }

                if (typedVariable.getType().getResultBaseType() != resultBaseType) {

                    final ImmutableSet<FmVariable> dependenciesForResultType =
                            getDependenciesForResultType(vms, typedVariable.getType());

                    ImmutableList<SubScore> deepSubScores = getSubScores(
                            typedVariable.getType().getResultBaseType(), dependenciesForResultType,
                            vms, levelsAcceptedWithDeepSubScores,
                            baseTypesAcceptedInPassScores);

                    // Passing false keeps the variable itself when convertType has no mapping, so
                    // every dependency of another base type yields a node.
                    SubScore subScore = new SubScore(convertType(typedVariable, false),
                            deepSubScores);

                    subScores.add(subScore);
                } else {
                    // With true, a dependency of the same base type is kept only if it is one of
                    // the Fire Strike per-pass types; convertType returns null for the rest.
                    FmTypedVariable convertedType = convertType(typedVariable, true);
                    if (convertedType != null) {
                        subScores.add(new SubScore(convertedType));
                    }
                }
            }
        });
        // Lower ordering priority comes first.
        subScores.sort((a, b) -> a.getType().getOrderingPriority()
                - b.getType().getOrderingPriority());
        return ImmutableList.copyOf(subScores);
    }

    /**
     * Converts result type with pass to non pass result type
     * if not required then returns the variable itself
     */
    private FmTypedVariable convertType(FmTypedVariable typedVariable,
            boolean returnNotConvertedAsNull) {
        // Matches on the Java constant name: custom and plain per-pass graphics map to
        // FIRE_STRIKE_GRAPHICS_SCORE_P, physics to FIRE_STRIKE_PHYSICS_SCORE and combined to
        // FIRE_STRIKE_COMBINED_SCORE_P, each keeping the variable's number.
        String resultTypeName = typedVariable.getType().getJavaConstantName();
        FmTypedVariable toReturn = null;

        if (resultTypeName.equals("FIRE_STRIKE_GRAPHICS_SCORE_CUSTOM_FOR_PASS")
                || resultTypeName.equals("FIRE_STRIKE_GRAPHICS_SCORE_FOR_PASS")) {
            toReturn = new FmTypedVariable(typedVariable.getNumber(),
                    TestDb.findResultTypeByJavaConstantName("FIRE_STRIKE_GRAPHICS_SCORE_P"));

        } else if (resultTypeName.equals("FIRE_STRIKE_PHYSICS_SCORE_CUSTOM_FOR_PASS")
                || resultTypeName.equals("FIRE_STRIKE_PHYSICS_SCORE_FOR_PASS")) {
            toReturn = new FmTypedVariable(typedVariable.getNumber(),
                    TestDb.findResultTypeByJavaConstantName("FIRE_STRIKE_PHYSICS_SCORE"));

        } else if (resultTypeName.equals("FIRE_STRIKE_COMBINED_SCORE_CUSTOM_FOR_PASS")
                || resultTypeName.equals("FIRE_STRIKE_COMBINED_SCORE_FOR_PASS")) {
            toReturn = new FmTypedVariable(typedVariable.getNumber(),
                    TestDb.findResultTypeByJavaConstantName("FIRE_STRIKE_COMBINED_SCORE_P"));

        } else if (returnNotConvertedAsNull) {
            toReturn = null;
        } else {
            toReturn = typedVariable;
        }
        return toReturn;
    }

    public OverallScore getOverallScore() {
        return overallScore;
    }

    public void setOverallScore(OverallScore overallScore) {
        this.overallScore = overallScore;
    }

    public ImmutableList<ComponentScore> getComponentScores() {
        return componentScores;
    }

    /**
     * Returns the first component whose type is the same instance, or null; expects
     * componentScores to be set, which the no-arg constructor leaves null.
     */
    @JsonIgnore
    @Nullable
    public ComponentScore getComponentScore(ResultType resultType) {
        return this.componentScores.stream()
                .filter(cs -> cs.getType() == resultType)
                .findFirst()
                .orElse(null);
    }

    public void setComponentScores(
            ImmutableList<ComponentScore> componentScores) {
        this.componentScores = componentScores;
    }
}
